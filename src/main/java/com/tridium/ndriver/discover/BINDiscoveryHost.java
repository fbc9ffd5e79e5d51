/*
 * Interface a discovery host implements: it supplies discovery preferences, submits a discovery
 * job and returns its ord, and lists the objects found for given preferences.
 */
package com.tridium.ndriver.discover;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovery Host.
 *
 */
@NiagaraType
public interface BINDiscoveryHost
  extends BInterface
{

  Type TYPE = Sys.loadType(BINDiscoveryHost.class);

  BOrd submitDiscoveryJob(BNDiscoveryPreferences pref);

  BNDiscoveryPreferences getDiscoveryPreferences();

  /**
   * Declares a checked Exception, so callers must handle failed discovery.
   */
  BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences pref)
    throws Exception;

}
