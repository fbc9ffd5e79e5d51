package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.forge.ForgeConstants;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the cloud platform's authenticators: the type of system the station registers as, and
 * the system GUID the platform gives it.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "systemType",
    type = "BString",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "systemGuid",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  )
})
public abstract class BAbstractForgeAuthenticator
  extends BAbstractClientAuthenticator
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the systemType property.
   * The type of system the station registers as.
   */
  public static final Property systemType = newProperty(0, BString.DEFAULT, null);

  public String getSystemType() { return getString(systemType); }

  public void setSystemType(String v) { setString(systemType, v, null); }

  /**
   * Slot for the systemGuid property.
   * The GUID the platform gives the system once it is authenticated.
   */
  public static final Property systemGuid = newProperty(1, BString.DEFAULT, null);

  public String getSystemGuid() { return getString(systemGuid); }

  public void setSystemGuid(String v) { setString(systemGuid, v, null); }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractForgeAuthenticator.class);

  /**
   * Determine if it is possible to register the caller.
   */
  public abstract boolean canRegister();

  /**
   * Returns true if the system is authenticated with identity management.
   */
  public abstract boolean isAuthenticated();

  protected static final String AUTH_PLATFORM_TYPE_RPK = ForgeConstants.AUTH_PLATFORM_TYPE_RPK;
}
