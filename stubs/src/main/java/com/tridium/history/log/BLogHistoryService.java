// Stand-in for the host framework: the service that records the station's log into a history.
package com.tridium.history.log;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLogHistoryService
  extends BAbstractService
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLogHistoryService.class);
}
