package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The history export configs of a histories channel: the auto export config, which exports every
 * history no other config holds, and any number of configs of their own histories.
 */
@NiagaraType
@NiagaraProperty(
  name = "autoExport",
  type = "BCloudHistoryAutoExportConfig",
  defaultValue = "new BCloudHistoryAutoExportConfig()"
)
public class BCloudHistoryExportConfigContainer
  extends BComponent
{
  public static final Property autoExport = newProperty(0, new BCloudHistoryAutoExportConfig(), null);
  public BCloudHistoryAutoExportConfig getAutoExport() { return (BCloudHistoryAutoExportConfig)get(autoExport); }
  public void setAutoExport(BCloudHistoryAutoExportConfig v) { set(autoExport, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfigContainer.class);

  /**
   * Only export configs go in here.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BCloudHistoryExportConfig;
  }
}
