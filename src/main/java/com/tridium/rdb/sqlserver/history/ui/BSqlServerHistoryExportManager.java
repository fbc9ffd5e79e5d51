/*
 * Provides the manager view registered as an agent on the SqlServer history device extension,
 * backed by an export model that limits which component types are listed and created.
 * makeExportModel binds a new inner model to this manager, and that model reads the manager's
 * current value on each call.
 */
package com.tridium.rdb.sqlserver.history.ui;

import com.tridium.rdb.sqlserver.history.BSqlServerHistoryExport;

import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BSqlServerHistoryExportManager is the export manager for
 * SqlServerHistoryExports
 */
@NiagaraType(
  agent = @AgentOn( types = { "rdbSqlServer:SqlServerHistoryDeviceExt" } )
)
public class BSqlServerHistoryExportManager extends BHistoryExportManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlServerHistoryExportManager.class);


  @Override
  protected ExportModel makeExportModel()
  {
    return new SqlServerExportModel(this);
  }

  // Inner (non-static) class, so each instance belongs to one enclosing manager instance.
  class SqlServerExportModel extends ExportModel
  {
    public SqlServerExportModel(BHistoryExportManager manager)
    {
      super(manager);
    }

    public Type[] getIncludeTypes()
    {
      BObject val = getManager().getCurrentValue();
      // When the viewed component is an archive folder, its own folder type is listed too, so
      // nested folders show beside exports.
      if (val instanceof BIArchiveFolder)
      {
        BIArchiveFolder folder = (BIArchiveFolder) val;
        Type folderType = folder.getArchiveFolderType();
        return new Type[]{ BSqlServerHistoryExport.TYPE, folderType };
      }
      return new Type[] { BSqlServerHistoryExport.TYPE };
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // Only SqlServer history exports can be added as new rows, even inside archive folders.
      return MgrTypeInfo.makeArray(BSqlServerHistoryExport.TYPE);
    }

  }

}
