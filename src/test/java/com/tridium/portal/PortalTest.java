/*
 * Runs the licence-portal client code against a local HTTP server that refuses every API request,
 * with niagara.home pointed at a per-test temporary directory. The tests check how each entry
 * point reports the refusal: the command-line tool prints it, the download tool logs it, and the
 * API methods throw it or return empty. The file-writing helpers are also tested directly, to
 * check the directory layout they use under niagara.home. An XML round trip of `XLicense`
 * completes the file.
 */
package com.tridium.portal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.tridium.portal.api.PortalApi;
import com.tridium.portal.api.PortalApiException;
import com.tridium.portal.api.XLicense;
import com.tridium.portal.standin.RefusingPortal;
import com.tridium.portal.util.LicenseDownload;

class PortalTest
{
  /**
   * JUnit creates a new empty directory for each test, so the "nothing written" check starts
   * clean.
   */
  @TempDir Path home;
  HttpServer portal;

  @BeforeEach
  void startPortal() throws Exception
  {
    portal = RefusingPortal.start(0);
    // The server's actual port is read back from its bound address to build the portal host URL.
    System.setProperty("portal.host", "http://127.0.0.1:" + portal.getAddress().getPort());
    System.setProperty("niagara.home", home.toString());
  }

  @AfterEach
  void stopPortal()
  {
    portal.stop(0);
    // Both properties are cleared so later tests in the JVM do not see this server or directory.
    System.clearProperty("portal.host");
    System.clearProperty("niagara.home");
  }

  @Test
  void portalApiCommandReportsTheRefusal() throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Standard output is captured with autoflush, so everything the tool prints ends up in the
    // buffer.
    System.setOut(new PrintStream(buf, true));
    try
    {
      PortalApi.main(new String[] { "HOST-1" });
    }
    finally
    {
      // Restored in `finally` so a failure in `main` does not leave output redirected.
      System.setOut(old);
    }
    // `(?s)` lets `.*` span line breaks: output must start with "online: true" and end with the
    // refused getByHostId path.
    assertTrue(buf.toString().matches("(?s)online: true\\s+no licenses: .*refuses /ws/license/api31/getByHostId\\s*"), buf.toString());
  }

  @Test
  void licenseDownloadLogsTheRefusalAndWritesNothing()
  {
    List<LogRecord> records = new ArrayList<>();
    Handler handler = new Handler()
    {
      @Override public void publish(LogRecord r) { records.add(r); }
      @Override public void flush() {}
      @Override public void close() {}
    };
    // The handler is attached to the "portalApi" logger that the download tool writes to, and is
    // removed afterwards.
    Logger log = Logger.getLogger("portalApi");
    log.addHandler(handler);
    try
    {
      LicenseDownload.main(new String[0]);
    }
    finally
    {
      log.removeHandler(handler);
    }
    assertEquals("SEVERE", records.get(0).getLevel().getName());
    // The refusal text is carried as the first log parameter rather than in the message pattern.
    assertTrue(records.get(0).getParameters()[0].toString().contains("refuses /ws/license/api31/getByHostId"));
    // The temporary home is still empty, so a refused download writes no files or directories.
    assertArrayEquals(new String[0], home.toFile().list());
  }

  @Test
  void refusalsComeBackAsTheCodeHandlesThem()
  {
    // Connectivity reports true even though every API call is refused; it turns false only once
    // the server is stopped.
    assertTrue(PortalApi.checkConnectivity());
    assertEquals("The licence portal refuses /ws/license/api31/getByHostId",
      assertThrows(PortalApiException.class, () -> PortalApi.getLicenses("HOST-1", "acme", "4.15")).getMessage());
    assertTrue(assertThrows(PortalApiException.class, () -> PortalApi.getCertificates("HOST-1")).getMessage().endsWith("/getCertsByHostId"));
    assertTrue(assertThrows(PortalApiException.class, () -> PortalApi.getCertificate("acme")).getMessage().endsWith("/getCertByVendor"));
    assertTrue(assertThrows(PortalApiException.class, () -> PortalApi.getCertificates(new String[] { "acme" })).getMessage().endsWith("/getCertsForVendors"));
    // Unlike the other calls, the update query swallows the refusal and returns an empty array.
    assertArrayEquals(new XElem[0], assertDoesNotThrow(() -> PortalApi.getLicenseUpdates(new XElem[] { new XElem("license") })));
    portal.stop(0);
    assertFalse(PortalApi.checkConnectivity());
  }

  @Test
  void licensesAndCertificatesAreWrittenByBrandOrVendor() throws Exception
  {
    // A license with a "brand" feature is filed under its brandId, capitalised ("bright" gives
    // Bright.license). A license without one is filed under its vendor ("tools" gives
    // Tools.license).
    XElem branded = new XElem("license").setAttr("vendor", "acme");
    branded.addContent(new XElem("feature").setAttr("name", "brand").setAttr("brandId", "bright"));
    XElem plain = new XElem("license").setAttr("vendor", "tools");
    LicenseDownload.copyLicenses(new XElem[] { branded, plain });
    LicenseDownload.copyCertificates(new XElem[] { new XElem("certificate").setAttr("vendor", "acme") });

    // Licenses go to security/licenses and certificates to security/certificates under
    // niagara.home.
    File dir = home.resolve("security").toFile();
    assertEquals("bright", read(new File(dir, "licenses/Bright.license")).elem("feature").get("brandId"));
    assertEquals("tools", read(new File(dir, "licenses/Tools.license")).get("vendor"));
    assertEquals("acme", read(new File(dir, "certificates/Acme.certificate")).get("vendor"));
    // The local brand id is read back from the branded license just written.
    assertEquals("bright", PortalApi.getLocalBrandId());
    // Three licenses whose third is a copy of the first yield two vendors, so duplicates collapse.
    assertEquals(2, LicenseDownload.licenseToVendors(new XElem[] { branded, plain, branded.copy() }).length);

    XElem escaping = new XElem("license").setAttr("vendor", "../../evil");
    // A vendor name containing ".." is refused, and no file appears at the path it points to.
    assertThrows(BajaRuntimeException.class, () -> LicenseDownload.copyLicenses(new XElem[] { escaping }));
    assertFalse(home.resolve("evil.license").toFile().exists());
  }

  @Test
  void xLicenseRoundTrip() throws Exception
  {
    XLicense lic = new XLicense();
    lic.hostId = "HOST-1";
    // The "&" and the 20-line file body check that XML escaping and multi-line text survive the
    // write and parse.
    lic.company = "Acme & Sons";
    lic.file = "line one\n".repeat(20);
    lic.add("seats", "3");
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    lic.encode("license").write(new XWriter(buf));
    XElem elem = XParser.make(new ByteArrayInputStream(buf.toByteArray())).parse();
    // The extra "seats" value is written as an attribute, but `decode` does not carry it back, so
    // `get` returns null.
    assertEquals("3", elem.get("seats"));
    XLicense back = XLicense.decode(elem);
    assertEquals("HOST-1", back.get("hostId"));
    assertEquals("Acme & Sons", back.company);
    assertEquals(lic.file, back.file);
    assertNull(back.get("seats"));
  }

  private static XElem read(File f) throws Exception
  {
    try (FileInputStream in = new FileInputStream(f))
    {
      return XParser.make(in).parse(false);
    }
  }
}
