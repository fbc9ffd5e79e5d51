/*
 * Checks the workbench managers for the three database history extensions and the HSQL password
 * struct. For each extension, the registry must list its manager as the only agent. The manager,
 * loaded on the extension, must list just that extension's own export type and must offer only
 * that type to create. The same rules are then checked inside an archive folder. The password test
 * pins the struct's three slots, their order, the type name and the default value.
 */
package com.tridium.rdb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.baja.driver.history.BArchiveFolder;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrTypeInfo;

import org.junit.jupiter.api.Test;

import com.tridium.rdb.hsqldb.BHsqlPassword;
import com.tridium.rdb.mysql.history.BMySQLHistoryDeviceExt;
import com.tridium.rdb.mysql.history.BMySQLHistoryExport;
import com.tridium.rdb.mysql.history.ui.BMySQLHistoryExportManager;
import com.tridium.rdb.oracle.history.BOracleHistoryDeviceExt;
import com.tridium.rdb.oracle.history.BOracleHistoryExport;
import com.tridium.rdb.oracle.history.ui.BOracleHistoryExportManager;
import com.tridium.rdb.sqlserver.history.BSqlServerHistoryDeviceExt;
import com.tridium.rdb.sqlserver.history.BSqlServerHistoryExport;
import com.tridium.rdb.sqlserver.history.ui.BSqlServerHistoryExportManager;

class HistoryExportManagersTest
{
  /**
   * Each manager is the view found for its device extension; it lists that database's exports
   * (and, inside an archive folder, the folders) and offers only that export type as new.
   */
  @Test
  void managersListTheirExportsAndOfferTheirType()
    throws Exception
  {
    // Each extension is also given another database's export, in rotation, which its manager must
    // leave out.
    check(new BMySQLHistoryDeviceExt(), BMySQLHistoryExportManager.TYPE, new BOracleHistoryExport());
    check(new BOracleHistoryDeviceExt(), BOracleHistoryExportManager.TYPE, new BSqlServerHistoryExport());
    check(new BSqlServerHistoryDeviceExt(), BSqlServerHistoryExportManager.TYPE, new BMySQLHistoryExport());
  }

  private static void check(BRdbmsHistoryDeviceExt ext, Type managerType, BComponent foreignExport)
    throws Exception
  {
    Type exportType = ext.getExportDescriptorType();
    // Agents are looked up by the extension's type spec; exactly one is expected, the matching
    // manager.
    TypeInfo[] agents = Sys.getRegistry().getAgents(ext.getType().toString());
    assertEquals(List.of(managerType.getTypeInfo()), Arrays.asList(agents));
    BHistoryExportManager manager = (BHistoryExportManager)agents[0].getInstance();

    // The tree built below is: export, foreign and folder on the extension; inFolder and sub
    // inside folder.
    BComponent export = (BComponent)exportType.getInstance();
    ext.add("export", export);
    ext.add("foreign", foreignExport);
    BArchiveFolder folder = new BArchiveFolder();
    ext.add("folder", folder);
    BComponent inFolder = (BComponent)exportType.getInstance();
    folder.add("inFolder", inFolder);
    BArchiveFolder subFolder = new BArchiveFolder();
    folder.add("sub", subFolder);

    // At the extension level only `export` is a row; the foreign export and the archive folder are
    // both left out.
    manager.loadValue(ext);
    assertEquals(List.of(export), Arrays.asList(manager.getModel().getRows()), managerType.toString());
    MgrTypeInfo[] newTypes = manager.getModel().getNewTypes();
    assertEquals(1, newTypes.length);
    assertEquals(exportType, newTypes[0].getType());
    // The offered type must really construct an instance of the export class.
    assertInstanceOf(exportType.getTypeClass(), newTypes[0].newInstance());

    manager.loadValue(folder);
    // Inside a folder, sub-folders are listed as rows alongside the exports, in slot order.
    assertEquals(List.of(inFolder, subFolder), Arrays.asList(manager.getModel().getRows()));
    assertEquals(1, manager.getModel().getNewTypes().length);
  }

  /** The HSQL password struct holds the old, new and confirmed passwords apart. */
  @Test
  void hsqlPasswordSlots()
  {
    BHsqlPassword p = new BHsqlPassword();
    // Slot order is fixed: old, new, confirm.
    assertEquals(List.of("oldHsqlPassword", "newHsqlPassword", "confirmHsqlPassword"),
      Arrays.stream(p.getPropertiesArray()).map(Property::getName).toList());
    // An unset password slot holds `BPassword.DEFAULT`.
    assertEquals(BPassword.DEFAULT, p.getNewHsqlPassword());
    p.setOldHsqlPassword(BPassword.make("old"));
    p.setNewHsqlPassword(BPassword.make("new"));
    p.setConfirmHsqlPassword(BPassword.make("confirm"));
    assertEquals("old", p.getOldHsqlPassword().getValue());
    // The generic slot read by name returns the same value as the typed getter.
    assertEquals("new", ((BPassword)p.get("newHsqlPassword")).getValue());
    assertEquals("confirm", p.getConfirmHsqlPassword().getValue());
    assertEquals("rdbHsqldb:HsqlPassword", BHsqlPassword.TYPE.toString());
  }
}
