/*
 * Drives the licence manager view against a daemon session on a temp host directory. setUp starts
 * a local portal server whose refusals the tests expect, points portal.host and niagara.home at it
 * and at the temp directory, captures platDaemon log records, and swaps BDialog.answerer for one
 * that records each dialog as "kind: title: text" and then hands off to the answer field, which
 * tests replace to press other buttons. Helpers write host properties and licence and certificate
 * XML, pick files through a system property, reach the view's private widgets and commands by
 * reflection, and walk dialog content to pick options. tearDown puts the answerer, handler and
 * properties back.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.file.BDataFile;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.xml.XElem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.portal.standin.RefusingPortal;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;

class LicenseManagerTest
{
  /**
   * The host id written by host() and used for every licence unless a test names another host.
   */
  static final String HOST_ID = "Qnx-TEST0001";

  @TempDir Path tmp;
  File host;
  File licenses;
  HttpServer portal;
  BLicenseManager view;
  final List<String> dialogs = new ArrayList<>();
  final List<LogRecord> logged = new ArrayList<>();
  /**
   * The default answer presses the lowest set bit of the button mask: for a mask of 6 it returns
   * 2, the first button offered.
   */
  BDialog.Answerer answer = (kind, title, content, buttons) -> Integer.lowestOneBit(buttons);
  /**
   * Captured when the test instance is built, before setUp replaces the static answerer, so
   * tearDown can restore the real one.
   */
  final BDialog.Answerer savedAnswerer = BDialog.answerer;
  final Handler handler = new Handler()
  {
    public void publish(LogRecord r) { logged.add(r); }
    public void flush() {}
    public void close() {}
  };

  @BeforeEach
  void setUp() throws Exception
  {
    host = tmp.resolve("host").toFile();
    licenses = new File(host, "security/licenses");
    // Port 0 lets the server take any free port; the port it got is read back for portal.host.
    portal = RefusingPortal.start(0);
    System.setProperty("portal.host", "http://127.0.0.1:" + portal.getAddress().getPort());
    System.setProperty("niagara.home", tmp.resolve("local").toString());
    // Records each dialog before answering, so the list's order is the order dialogs appeared. The
    // answer field is read on every call, so a test can change it mid-test.
    BDialog.answerer = (kind, title, content, buttons) -> {
      dialogs.add(kind + ": " + title + ": " + text(content));
      return answer.answer(kind, title, content, buttons);
    };
    Logger.getLogger("platDaemon").addHandler(handler);
  }

  @AfterEach
  void tearDown()
  {
    portal.stop(0);
    BDialog.answerer = savedAnswerer;
    Logger.getLogger("platDaemon").removeHandler(handler);
    // Also clears the chooser property that choose sets, so a later test does not inherit a picked
    // file.
    for (String p : new String[] { "portal.host", "niagara.home", "bajaui.fileChooser.files" }) System.clearProperty(p);
  }

////////////////////////////////////////////////////////////////
// Jobs
////////////////////////////////////////////////////////////////

  /** The view found for a daemon session shows the host, its id, its brand, licences and certificates. */
  @Test
  void loadsTheSession() throws Exception
  {
    host();
    write(licenses, "Acme.license", license(HOST_ID, "tridium", "acme"));
    write(licenses, "Other.license", license(HOST_ID, "other", null));
    Files.writeString(new File(licenses, "Broken.license").toPath(), "<license");
    write(new File(host, "security/certificates"), "Tridium.certificate", certificate("tridium"));

    BDaemonSession session = new BDaemonSession("localhost", host);
    // The view is taken from the first registry agent on the session's type, as the workbench
    // would find it.
    view = (BLicenseManager)Sys.getRegistry().getAgents(session.getType().toString())[0].getInstance();
    view.loadValue(session);

    assertEquals("localhost", this.<BLabel>field("hostNameLabel").getText());
    assertEquals(HOST_ID, this.<BLabel>field("hostIDLabel").getText());
    assertEquals("acme", this.<BLabel>field("brandLabel").getText());
    // Broken.license cannot be parsed; it is left out of the list and its name is logged, as
    // checked at the end.
    assertEquals(List.of("Acme.license", "Other.license"), names(list().getLicenses()));
    assertEquals(List.of("Tridium.certificate"), names(certs().getCertificates()));
    // The host properties carry no hostIdStatus here, and the register button stays hidden.
    assertFalse(this.<BButton>field("hostIdRegisterButton").isVisible());
    assertTrue(command("importLicenseCommand").isEnabled());
    // With no licence selected, the view command is disabled.
    assertFalse(list().getViewCommand().isEnabled());
    assertTrue(logged.get(0).getMessage().contains("Broken.license"));
  }

  /** A licence file and a certificate file are imported, synced to the host and listed; running stations restart. */
  @Test
  void importsLicenseAndCertificateFiles() throws Exception
  {
    // A running app "main" with restarts allowed: an import is expected to restart it once,
    // counted in main.restarts.
    host("apps=main", "main.running=true", "allowStationRestart=true");
    // Named new.license, the file is installed under its vendor's name: vendor "acme" gives
    // Acme.license.
    File file = write(tmp.toFile(), "new.license", license(HOST_ID, "acme", null));
    open();
    choose(file);
    command("importLicenseCommand").invoke();
    assertEquals(Files.readString(file.toPath()), Files.readString(new File(licenses, "Acme.license").toPath()));
    assertEquals(List.of("Acme.license"), names(list().getLicenses()));
    // Dialog 0 is the choice of import source, answered with the first button; dialog 1 reports
    // what changed and offers the restart.
    assertTrue(dialogs.get(1).startsWith("confirm: Licenses Installed: The host was updated.\nAdded:\n  Acme.license\nRestart"), dialogs.get(1));
    assertEquals("1", hostProperty("main.restarts"));

    choose(write(tmp.toFile(), "c.certificate", certificate("acme")));
    command("addCertCommand").invoke();
    assertTrue(new File(host, "security/certificates/Acme.certificate").exists());
    assertEquals(List.of("Acme.certificate"), names(certs().getCertificates()));
    // Adding a certificate does not restart the station again: the count stays at 1.
    assertEquals("1", hostProperty("main.restarts"));
  }

  /** A licence is viewed and deleted; the selected licences are exported to a .lar archive. */
  @Test
  void viewsDeletesAndExportsLicenses() throws Exception
  {
    host();
    write(licenses, "Acme.license", license(HOST_ID, "acme", null));
    write(licenses, "Beta.license", license(HOST_ID, "beta", null));
    open();
    list().getSelection().select(0);
    list().getSelection().select(1);
    // A directory is chosen for the export, and the archive is expected there as licenses.lar.
    choose(tmp.toFile());
    command("exportLicenseCommand").invoke();
    VendorLicense[] exported = ((BLicenseArchiveFile)BDataFile.make(tmp.resolve("licenses.lar").toFile())).readLicenses();
    // The archive holds both selected licences in list order.
    assertEquals(List.of(list().getLicenseInfo(0).vendorLicense, list().getLicenseInfo(1).vendorLicense), List.of(exported));

    list().getSelection().deselectAll();
    list().getSelection().select(1);
    // Emptied so the dialogs from here on start at index 0.
    dialogs.clear();
    list().getViewCommand().invoke();
    assertTrue(dialogs.get(0).startsWith("message: Beta.license: <?xml"), dialogs.get(0));
    // The delete asks for confirmation; YES lets it go ahead.
    answer = (kind, title, content, buttons) -> BDialog.YES;
    list().getDeleteCommand().invoke();
    assertEquals("confirm: Delete: Delete Beta.license from the host?", dialogs.get(1));
    assertFalse(new File(licenses, "Beta.license").exists());
    assertEquals(List.of("Acme.license"), names(list().getLicenses()));
  }

  /** The brand changes to one the local licence database holds a licence for, and not to another. */
  @Test
  void changesBrandOnlyWithALicenseForIt() throws Exception
  {
    host("allowBrandChange=true");
    write(licenses, "Acme.license", license(HOST_ID, "tridium", "acme"));
    // LOCAL_INSTANCE is a static database, so licences added here stay there for the rest of the
    // JVM's tests.
    LicenseDatabase.LOCAL_INSTANCE.add(VendorLicense.make("test", license(HOST_ID, "tridium", "beta")));
    open();

    // No licence for gamma exists on the host or in the database: an error is shown and the brand
    // stays acme.
    changeBrandTo("gamma");
    assertTrue(dialogs.contains("error: Change Brand: There is no license for brand gamma."), dialogs.toString());
    assertEquals("acme", list().getBrandId());

    changeBrandTo("beta");
    // The change to beta installs the beta licence from the database in place of the acme one.
    assertEquals(List.of("Beta.license"), names(list().getLicenses()));
    assertEquals("beta", this.<BLabel>field("brandLabel").getText());
  }

  /** Register and regenerate go to the daemon, and the buttons follow the new host id status. */
  @Test
  void registersAndRegeneratesTheHostId() throws Exception
  {
    // A cloned host id: regenerate is offered and register is disabled.
    host("hostIdStatus=cloned");
    open();
    BButton register = field("hostIdRegisterButton");
    BButton regenerate = field("hostIdRegenerateButton");
    assertTrue(regenerate.isEnabled() && regenerate.isVisible());
    assertFalse(register.isEnabled());

    regenerate.getCommand().invoke();
    String newId = hostProperty("hostId");
    // The regenerated id keeps the "Qnx-" prefix and differs from the old one.
    assertTrue(newId.startsWith("Qnx-") && !newId.equals(HOST_ID), newId);
    assertEquals(newId, this.<BLabel>field("hostIDLabel").getText());
    assertTrue(register.isEnabled());
    assertFalse(regenerate.isEnabled());

    register.getCommand().invoke();
    // The first register sets the status to registrationInProgress and leaves the button enabled;
    // pressing it again opens the third dialog, asking to register again.
    assertEquals("registrationInProgress", hostProperty("hostIdStatus"));
    assertTrue(register.isEnabled());
    register.getCommand().invoke();
    assertTrue(dialogs.get(2).startsWith("open: Register Host ID Again:"), dialogs.toString());
  }

  /** The portal refuses: its answer is logged, the fallback offered, and nothing installed. */
  @Test
  void portalImportShowsTheRefusal() throws Exception
  {
    host();
    write(licenses, "Acme.license", license(HOST_ID, "acme", null));
    open();
    // Picks the online option in the import dialog and presses OK.
    answer = (kind, title, content, buttons) -> select(content, "Get the licenses online");
    command("importLicenseCommand").invoke();
    assertTrue(dialogs.get(0).contains("Get the licenses online"), dialogs.get(0));
    // Both portal calls are refused, and each refusal is logged with its exception.
    assertEquals("The licence portal refuses /ws/license/api31/getByHostId", logged.get(0).getThrown().getMessage());
    assertEquals("The licence portal refuses /ws/license/api31/getCertsForVendors", logged.get(1).getThrown().getMessage());
    assertEquals("message: Licenses Current: The licenses and certificates of the host are current.", dialogs.get(1));
    // Nothing new is installed: only the existing licence file remains.
    assertEquals(1, licenses.list().length);
  }

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  /** Read-only licences disable the commands that write, and the commands refuse when invoked. */
  @Test
  void readOnlyAndBrandGuards() throws Exception
  {
    // Read-only licences, while brand change is still allowed.
    host("licenseReadonly=true", "allowBrandChange=true");
    write(licenses, "Acme.license", license(HOST_ID, "acme", "acme"));
    open();
    list().getSelection().select(0);
    for (String c : new String[] { "importLicenseCommand", "deleteLicenseCommand", "addCertCommand", "changeBrandLicenseCommand" })
      assertFalse(command(c).isEnabled(), c);
    assertTrue(command("exportLicenseCommand").isEnabled());
    // Invoking the disabled commands directly still reaches their guards, which show exactly these
    // two errors.
    command("importLicenseCommand").invoke();
    list().getDeleteCommand().invoke();
    assertEquals(List.of("error: Import: The licenses of this host are read-only.",
                         "error: Delete: The licenses of this host are read-only."), dialogs);

    // host() rewrites the whole properties file, so licenseReadonly is gone too; the view reloads
    // the session to pick the change up.
    host("allowBrandChange=false");
    view.loadValue(view.getDaemonSession());
    assertFalse(command("changeBrandLicenseCommand").isEnabled());
    command("changeBrandLicenseCommand").invoke();
    // The third dialog, after the two read-only errors.
    assertEquals("error: Change Brand: This host does not allow its brand to be changed.", dialogs.get(2));
  }

  /** A FIPS licence is refused until the host can run in FIPS mode with its option on. */
  @Test
  void fipsLicenseNeedsAFipsReadyHost() throws Exception
  {
    // FIPS-capable but without its option on, so a licence with the fips140-2 feature is refused.
    host("fipsCapable=true");
    File file = write(tmp.toFile(), "f.license", license(HOST_ID, "acme", null, "fips140-2"));
    open();
    choose(file);
    command("importLicenseCommand").invoke();
    assertTrue(dialogs.get(1).startsWith("error: Host Not FIPS Ready:"), dialogs.get(1));
    assertTrue(dialogs.get(1).endsWith("Licenses:\n  Acme.license\nThe host:\ndoes not have its FIPS option on"), dialogs.get(1));
    assertFalse(new File(licenses, "Acme.license").exists());

    host("fipsCapable=true", "fipsEnabled=true");
    // The chooser property still names f.license, so this import retries the same file, now on a
    // host with FIPS on.
    command("importLicenseCommand").invoke();
    assertTrue(new File(licenses, "Acme.license").exists());
  }

  /** A licence for another host, or of another brand, is refused on import. */
  @Test
  void importRefusesAnotherHostOrBrand() throws Exception
  {
    host();
    write(licenses, "Acme.license", license(HOST_ID, "tridium", "acme"));
    open();
    // A licence for another host id is refused.
    choose(write(tmp.toFile(), "a.license", license("Qnx-OTHER", "acme", null)));
    command("importLicenseCommand").invoke();
    // A licence branded beta is refused on a host whose brand is acme.
    choose(write(tmp.toFile(), "b.license", license(HOST_ID, "other", "beta")));
    command("importLicenseCommand").invoke();
    assertEquals(List.of("error: Import: The license Acme is for host Qnx-OTHER, not " + HOST_ID,
                         "error: Import: The license Beta carries brand beta, not acme"), dialogs.stream().filter(d -> d.startsWith("error")).toList());
    // Neither refused licence was written; only the original file is there.
    assertEquals(List.of("Acme.license"), Arrays.asList(licenses.list()));
  }

  /** The local database import keeps to the host's brand: an unbranded licence does not lift the filter. */
  @Test
  void localDatabaseImportKeepsToTheBrand() throws Exception
  {
    host();
    write(licenses, "Acme.license", license(HOST_ID, "tridium", "acme"));
    // Three database licences: one of the host's brand acme with an extra feature, one with no
    // brand, and one of brand zeta.
    for (XElem l : new XElem[] { license(HOST_ID, "tridium", "acme", "extra"), license(HOST_ID, "plain", null), license(HOST_ID, "zeta", "zeta") })
      LicenseDatabase.LOCAL_INSTANCE.add(VendorLicense.make("test", l));
    open();
    answer = (kind, title, content, buttons) -> select(content, "From the local license database");
    command("importLicenseCommand").invoke();
    // The acme and unbranded licences are installed and zeta is not; the acme one replaces the
    // existing file.
    assertEquals(List.of("Acme.license", "Plain.license"), Arrays.stream(licenses.list()).sorted().toList());
    // The installed Acme.license is the database copy, as its extra feature shows.
    assertNotNull(list().getLicenseInfo(0).vendorLicense.getFeature("extra"));
  }

  /** A host with a registered id asks the entitlement system, which refuses: a licence request is offered. */
  @Test
  void entitlementImportIsRefused() throws Exception
  {
    // A registered host id sends the import to the entitlement system.
    host("hostIdStatus=ok");
    open();
    answer = (kind, title, content, buttons) -> select(content, "Get the licenses of the entitlement system");
    command("importLicenseCommand").invoke();
    assertTrue(logged.get(0).getMessage().startsWith("Error response from the entitlement system"), logged.get(0).getMessage());
    // After the refusal, the third dialog asks the user to request a licence for the host id.
    assertEquals("message: Request License: Ask your vendor for a license for host id " + HOST_ID + ".", dialogs.get(2));
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  private void host(String... props) throws Exception
  {
    // Each call replaces the whole properties file: hostId is always HOST_ID, and every other key
    // comes from "key=value" split at the first '=', so a value may itself contain '='.
    Properties p = new Properties();
    p.setProperty("hostId", HOST_ID);
    for (String kv : props) p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
    new File(host, "security").mkdirs();
    BHostProperties.store(host, p);
    // Once a view is open, its session reloads the properties so the view sees the change.
    if (view != null) view.getDaemonSession().reloadHostProperties();
  }

  private String hostProperty(String key) { return BHostProperties.load(host).getProperty(key); }

  private void open() throws Exception
  {
    // A fresh view on a new session for this host; the previous view, if any, is dropped.
    view = new BLicenseManager();
    view.loadValue(new BDaemonSession("localhost", host));
  }

  private void changeBrandTo(String brand)
  {
    // Fills every text field in the brand dialog with the brand, then presses the first button
    // offered.
    answer = (kind, title, content, buttons) -> {
      find(content, BTextField.class).forEach(f -> f.setText(brand));
      return Integer.lowestOneBit(buttons);
    };
    command("changeBrandLicenseCommand").invoke();
  }

  private static XElem license(String hostId, String vendor, String brand, String... features)
  {
    // A licence that never expires; a brand feature is added only for a non-null brand, then one
    // feature per extra name.
    XElem l = new XElem("license").setAttr("vendor", vendor).setAttr("hostId", hostId).setAttr("expiration", "never");
    if (brand != null) l.addContent(new XElem("feature").setAttr("name", "brand").setAttr("brandId", brand));
    for (String f : features) l.addContent(new XElem("feature").setAttr("name", f));
    return l;
  }

  private static XElem certificate(String vendor)
  {
    // The certificate's body is fixed text; only the vendor changes.
    return new XElem("certificate").setAttr("vendor", vendor).addText("MIIB");
  }

  private static File write(File dir, String name, XElem elem) throws Exception
  {
    // Creates the directory first, so licences can be written under a host that does not have it
    // yet.
    dir.mkdirs();
    File f = new File(dir, name);
    elem.write(f);
    return f;
  }

  /**
   * Tests pick files and directories by setting this property before they invoke a command;
   * tearDown clears it.
   */
  private static void choose(File file) { System.setProperty("bajaui.fileChooser.files", file.getPath()); }

  private BLicenseList list() { return field("licenses"); }
  private BCertList certs() { return field("certs"); }
  private Command command(String name) { return field(name); }

  @SuppressWarnings("unchecked")
  private <T> T field(String name)
  {
    try
    {
      // Reads a private field of the view by name; a missing name fails the test as an
      // AssertionError.
      var f = BLicenseManager.class.getDeclaredField(name);
      f.setAccessible(true);
      return (T)f.get(view);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Compares infos by their toString, which the tests expect to be the file name.
   */
  private static List<String> names(Object[] infos) { return Arrays.stream(infos).map(Object::toString).toList(); }

  /** Selects the radio button with the text in the import dialog and presses OK. */
  private static int select(Object content, String text)
  {
    // Selects every radio button whose text matches and returns OK even when none matched.
    find(content, BRadioButton.class).stream().filter(b -> b.getText().equals(text)).forEach(b -> b.setSelected(true));
    return BDialog.OK;
  }

  private static <T> List<T> find(Object content, Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    // Depth first, the content itself included, so the root widget counts when it is of the class.
    if (cls.isInstance(content)) list.add(cls.cast(content));
    if (content instanceof BWidget w) for (BWidget kid : w.getChildren(BWidget.class)) list.addAll(find(kid, cls));
    return list;
  }

  private static String text(Object content)
  {
    // Content that is not a widget, such as a plain message, is recorded as its string value.
    if (!(content instanceof BWidget)) return String.valueOf(content);
    List<String> lines = new ArrayList<>();
    for (BWidget w : find(content, BWidget.class))
      if (w instanceof BLabel || w instanceof BRadioButton) lines.add(w.toString());
    return String.join("\n", lines);
  }
}
