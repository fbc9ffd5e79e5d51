/*
 * Gives the MySQL history device extension a history export manager view by supplying its own
 * export model to the generic manager. The model decides which child types the view lists and
 * which it offers for creation. Which types are listed depends on the value the manager currently
 * shows.
 */
package com.tridium.rdb.mysql.history.ui;

import com.tridium.rdb.mysql.history.BMySQLHistoryExport;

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
 * Registers this view as an agent on the MySQL history device extension type.
 */
@NiagaraType(
        agent = @AgentOn(
                types = { "rdbMySQL:MySQLHistoryDeviceExt" }
        )
)

public class BMySQLHistoryExportManager
    extends BHistoryExportManager
{
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLHistoryExportManager.class);

  /** Build the export model. */
  protected ExportModel makeExportModel() { return new MySQLExportModel(this); }

  class MySQLExportModel
    extends ExportModel
  {
    public MySQLExportModel(BHistoryExportManager manager)
    { super(manager); }

    public Type[] getIncludeTypes()
    {
      BObject val = getManager().getCurrentValue();
      // When the manager shows an archive folder, nested folders of that folder's type are listed
      // beside MySQL exports; otherwise only exports are listed.
      if (val instanceof BIArchiveFolder)
      {
        BIArchiveFolder folder = (BIArchiveFolder) val;
        Type folderType = folder.getArchiveFolderType();
        return new Type[] { BMySQLHistoryExport.TYPE, folderType };
      }
      else
        return new Type[] { BMySQLHistoryExport.TYPE };
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // Only the MySQL history export type is offered as a new item.
      return MgrTypeInfo.makeArray( BMySQLHistoryExport.TYPE);
    }

  }
}
