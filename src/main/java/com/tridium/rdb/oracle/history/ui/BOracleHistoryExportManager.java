/*
 * Provides the history export manager that serves as an agent on the Oracle history device
 * extension, with a model that limits which types are listed and created. The model reads the
 * manager's current value on each call, so the archive folder type is listed only while an archive
 * folder is being viewed.
 */
package com.tridium.rdb.oracle.history.ui;

import com.tridium.rdb.oracle.history.BOracleHistoryExport;

import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

@NiagaraType(
  agent = @AgentOn(types = {"rdbOracle:OracleHistoryDeviceExt"})
)
public class BOracleHistoryExportManager
  extends BHistoryExportManager
{
  public Type getType() { return TYPE; }
  // Registers this class with the type system; getType returns this shared instance.
  public static final Type TYPE = Sys.loadType(BOracleHistoryExportManager.class);

  /** 
   * Create and return an ExportModel.
   */  
  protected ExportModel makeExportModel()
  {
    return new OracleExportModel(this);
  }
  
  // Non-static inner class, so each model also holds the enclosing manager that built it.
  class OracleExportModel
    extends ExportModel
  {
    /** 
     * Construct an ExportModel.
     */  
    public OracleExportModel(BHistoryExportManager manager)
    {
      super(manager);
    }

    /** 
     * Get the exportable types, plus the archive folder type
     * when the current value is an archive folder.
     */  
    public Type[] getIncludeTypes()
    {
      BObject val = getManager().getCurrentValue();
      if (val instanceof BIArchiveFolder)
      {
        BIArchiveFolder folder = (BIArchiveFolder)val;
        Type folderType = folder.getArchiveFolderType();
        return new Type[] { BOracleHistoryExport.TYPE, folderType };
      }
      else
        return new Type[] { BOracleHistoryExport.TYPE };
    }

    /** 
     * Only Oracle history exports can be created.
     */  
    public MgrTypeInfo[] getNewTypes()
    {
      // The archive folder type is listed but not offered here, so it cannot be created.
      return MgrTypeInfo.makeArray(BOracleHistoryExport.TYPE);
    }
  }
}
