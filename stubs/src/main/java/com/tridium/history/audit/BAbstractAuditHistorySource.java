// Stand-in for the host framework: a component that records the station's audit trail into a
// history.
package com.tridium.history.audit;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractAuditHistorySource
  extends BComponent
{
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractAuditHistorySource.class);
}
