/*
 * Tests signing profiles built from XML property files in a temporary directory.
 * `SigningProfile.make` returns one cached profile per file and creates a keystore beside it. The
 * tests cover certificate generation, archive, manifest-block and text-file signing, .sig files,
 * Authenticode through osslsigncode, and certificates issued by a local CA server. Each signature
 * is checked independently, with Bouncy Castle CMS verification, jarsigner or osslsigncode. The
 * helpers at the bottom write and read property XML, run external commands and verify detached
 * signature blocks.
 */
package com.tridium.signing;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.support.cert.CertTools;
import com.tridium.support.signing.SigFileVerifier;
import com.tridium.support.signing.TextFileSigner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import peers.signing.CaServer;
import peers.signing.TimeStampServer;

class SigningProfileTest
{
  /**
   * A fresh directory for each test keeps each profile's cache key and keystore separate.
   */
  @TempDir Path dir;

  @Test
  void makeSaveAndLoadProfiles() throws Exception
  {
    // A profile file whose saved form is shorter than it: the save must leave no old tail behind.
    Path xml = dir.resolve("a.xml");
    // ${user.name} and ${alias} are tokens in the distinguished-name template. Validity is 30 days
    // and refresh is 10.
    write(xml, "niagara.signing.dname", "CN=${user.name}${alias},O=Example", "niagara.signing.validity", "30", "niagara.signing.refresh", "10");
    // About 4000 characters of padding make the original file longer than the profile's later
    // save. If the old tail were left in place, the file would no longer parse.
    Files.writeString(xml, Files.readString(xml) + "<!-- " + "x".repeat(4000) + " -->\n");

    SigningProfile a = SigningProfile.make(xml);
    assertInstanceOf(LocalSigningProfile.class, a);
    // A second `make` for the same path returns the cached instance.
    assertSame(a, SigningProfile.make(xml));
    // The keystore is named after the profile file: a.xml gives a.jks.
    assertTrue(Files.exists(dir.resolve("a.jks")), "keystore created on first use");

    X509Certificate cert = a.generateNewCertificate("dev")[0];
    // The alias token expands to the alias in parentheses, so "dev" gives
    // "CN=<user>(dev),O=Example".
    assertEquals("CN=" + System.getProperty("user.name") + "(dev),O=Example", X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString());
    // 86,400,000 ms is one day, so the validity window is 30 days.
    assertEquals(30, (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86_400_000L);
    Properties saved = read(xml);
    // Generating the key saves its password under "niagara.signing.keypass.<alias>".
    assertNotNull(saved.getProperty("niagara.signing.keypass.dev"));

    // A second profile reads the first one's keystore through the saved passwords.
    Path b = write(dir.resolve("b.xml"), "niagara.signing.profileType", RestrictedSigningProfile.class.getName(),
      "niagara.signing.storepath", dir.resolve("a.jks").toString(),
      "niagara.signing.storepass", saved.getProperty("niagara.signing.storepass"),
      "niagara.signing.keypass.dev", saved.getProperty("niagara.signing.keypass.dev"));
    // The profile type property picks the restricted class, which can read a.jks only through the
    // copied store and key passwords.
    SigningProfile restricted = SigningProfile.make(b);
    assertInstanceOf(RestrictedSigningProfile.class, restricted);
    assertEquals(cert, restricted.getX509CertificateChain("dev")[0]);
    assertThrows(UnsupportedOperationException.class, () -> restricted.generateNewCertificate("dev"));
    // An alias with no key is refused with an argument error rather than a signing error.
    assertThrows(IllegalArgumentException.class, () -> restricted.signBytes("other", new byte[1]));

    Path c = write(dir.resolve("c.xml"), "niagara.signing.storepath", dir.resolve("a.jks").toString(), "niagara.signing.storepass", "wrong");
    // A wrong store password fails inside `make`; the keystore's UnrecoverableKeyException arrives
    // as the cause of an InvocationTargetException.
    Exception e = assertThrows(InvocationTargetException.class, () -> SigningProfile.make(c));
    assertInstanceOf(UnrecoverableKeyException.class, e.getCause());

    SigningProfile d = SigningProfile.make(write(dir.resolve("d.xml"), "niagara.signing.dname", "CN=${no.such.token}"));
    // An unknown token is not resolved at load time; the failure surfaces only when the dname is
    // expanded for a new certificate.
    assertThrows(NoSuchElementException.class, () -> d.generateNewCertificate("dev"));
  }

  @Test
  void signArchivesWithTwoAliases() throws Exception
  {
    // The profile file does not exist yet, so the default settings are used.
    SigningProfile profile = SigningProfile.make(dir.resolve("p.xml"));
    String[] aliases = { "dev", "mycompany" };

    Path jar = dir.resolve("m.jar");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar)))
    {
      // A directory entry next to a file checks that signing copes with both kinds of entry.
      out.putNextEntry(new ZipEntry("a/"));
      out.putNextEntry(new ZipEntry("a/Hello.txt"));
      out.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    Path signed = dir.resolve("out/signed.jar");
    profile.signArchiveFile(aliases, jar, signed);
    // The expected signature names are the alias in upper case, cut to 7 characters, followed by
    // its position: "dev" gives DEV1 and "mycompany" gives MYCOMPA2.
    assertJarVerifies(signed, "META-INF/DEV1.SF", "META-INF/DEV1.RSA", "META-INF/MYCOMPA2.SF", "META-INF/MYCOMPA2.RSA");
    // Re-signing the signed jar in place must replace the old signature entries, not duplicate
    // them; `assertJarVerifies` checks that no name appears twice.
    profile.signArchiveFile(aliases, signed, signed);
    assertJarVerifies(signed, "META-INF/DEV1.SF", "META-INF/DEV1.RSA", "META-INF/MYCOMPA2.SF", "META-INF/MYCOMPA2.RSA");

    Path tgz = dir.resolve("m.tar.gz");
    byte[] content = "module".getBytes(StandardCharsets.UTF_8);
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(tgz))))
    {
      TarArchiveEntry entry = new TarArchiveEntry("mod.txt");
      // A tar entry's size must be set before it is written.
      entry.setSize(content.length);
      out.putArchiveEntry(entry);
      out.write(content);
      out.closeArchiveEntry();
    }
    profile.signArchiveFile(aliases, tgz, tgz);
    Map<String, byte[]> entries = new HashMap<>();
    try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(tgz))))
    {
      for (TarArchiveEntry e; (e = in.getNextEntry()) != null; )
        entries.put(e.getName(), in.readAllBytes());
    }
    assertArrayEquals(content, entries.get("mod.txt"));
    // The manifest entry for the file carries its Base64 SHA-256 digest, with CRLF line endings.
    assertTrue(new String(entries.get("META-INF/MANIFEST.MF"), StandardCharsets.UTF_8).contains(
      "Name: mod.txt\r\nSHA-256-Digest: " + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content))));
    // Each .RSA block is a detached signature over the matching .SF file.
    verifyBlock(entries.get("META-INF/DEV1.RSA"), entries.get("META-INF/DEV1.SF"));
    verifyBlock(entries.get("META-INF/MYCOMPA2.RSA"), entries.get("META-INF/MYCOMPA2.SF"));
  }

  @Test
  void signBytesForManifest() throws Exception
  {
    // A minimal .SF body to sign.
    byte[] sf = "Signature-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    SigningProfile rsa = SigningProfile.make(dir.resolve("rsa.xml"));
    assertEquals("RSA", rsa.getKeyAlg());
    // RSA is the default key algorithm, and the block's signer certificate is the alias's leaf
    // certificate.
    assertEquals(rsa.getX509CertificateChain("dev")[0], verifyBlock(rsa.signBytes("dev", sf), sf).cert());

    SigningProfile ec = SigningProfile.make(write(dir.resolve("ec.xml"), "niagara.signing.keyalg", "EC", "niagara.signing.keysize", "256"));
    assertEquals("EC", ec.getKeyAlg());
    verifyBlock(ec.signBytes("dev", sf), sf);

    // The timestamp server issues its tokens under the local CA; both servers are closed at the
    // end of the block.
    try (CaServer ca = new CaServer(loopback(), "p", "u", "p");
         TimeStampServer tsa = new TimeStampServer(loopback(), ca))
    {
      SigningProfile stamped = SigningProfile.make(write(dir.resolve("tsa.xml"), "niagara.signing.standardtsa", tsa.getUrl().toString()));
      Verified v = verifyBlock(stamped.signBytes("dev", sf), sf);
      // The timestamp token is stored as an unsigned attribute of the signer, so it is parsed out
      // of that attribute.
      TimeStampToken token = new TimeStampToken(new CMSSignedData(v.signer.getUnsignedAttributes()
        .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
      // The token's message imprint must be the SHA-256 of the signature value, so the timestamp
      // covers the signature and not the content.
      assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(v.signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }
  }

  @Test
  void writeAndVerifySigFile() throws Exception
  {
    SigningProfile profile = SigningProfile.make(dir.resolve("p.xml"));
    Path file = Files.writeString(dir.resolve("m.jar"), "module bytes");
    Path sig = dir.resolve("other.sig");
    // One .sig file is written to an explicit path and one to the default location; each is
    // verified by the matching overload below.
    profile.signSigFile("dev", file, sig);
    profile.signSigFile("dev", file);
    SigFileVerifier verifier = new SigFileVerifier(profile.getX509CertificateChain("dev")[0].getPublicKey());
    verifier.verifyFile(file, sig);
    verifier.verifyFile(file);

    // Changing the file's bytes makes both .sig files fail verification.
    Files.writeString(file, "module bytes changed");
    assertThrows(SecurityException.class, () -> verifier.verifyFile(file, sig));
    assertThrows(SecurityException.class, () -> verifier.verifyFile(file));
  }

  @Test
  void signTextFileWithCommentLine() throws Exception
  {
    SigningProfile profile = SigningProfile.make(dir.resolve("p.xml"));
    Path in = Files.writeString(dir.resolve("module.xml"), "<module>\n</module>");
    Path out = dir.resolve("signed.xml");
    profile.signTextFile("dev", in, out, new TextFileSigner.CommentLine("<!--", "-->"));

    String text = Files.readString(out);
    // Searching back from length-2 skips the final newline, so `last` is the start of the closing
    // comment line.
    int last = text.lastIndexOf('\n', text.length() - 2) + 1;
    // The input had no trailing newline; the signed output ends its content with one before the
    // comment line.
    assertEquals("<module>\n</module>\n", text.substring(0, last));
    String line = text.substring(last);
    assertTrue(line.startsWith("<!-- ") && line.endsWith(" -->\n"), line);
    // Drops the 5 characters of "<!-- " and of " -->\n" to leave the Base64 signature block.
    byte[] block = Base64.getDecoder().decode(line.substring(5, line.length() - 5));
    // The signature covers only the content before the comment line, newline included.
    assertEquals(profile.getX509CertificateChain("dev")[0], verifyBlock(block, text.substring(0, last).getBytes(StandardCharsets.UTF_8)).cert());
  }

  @Test
  void authenticodeSignScript() throws Exception
  {
    SigningProfile profile = SigningProfile.make(dir.resolve("p.xml"));
    // The script uses CRLF line endings.
    Path script = Files.writeString(dir.resolve("run.ps1"), "Write-Output 'hello'\r\n");
    Path signed = dir.resolve("signed.ps1");
    // With a null tool path the signed copy goes to a separate file, and it is verified against
    // the leaf certificate given as the CA file.
    profile.signWin32NativeFile("dev", script, signed, null);
    Path pem = writePem(dir.resolve("dev.pem"), profile.getX509CertificateChain("dev")[0]);
    String verified = run("osslsigncode", "verify", "-CAfile", pem.toString(), "-in", signed.toString());
    assertTrue(verified.contains("Signature verification: ok"), verified);
    // The overload without an output path signs the script in place with the given osslsigncode.
    profile.signWin32NativeFile("dev", script, Path.of("/usr/bin/osslsigncode"));
    verified = run("osslsigncode", "verify", "-CAfile", pem.toString(), "-in", script.toString());
    assertTrue(verified.contains("Signature verification: ok"), "signed in place: " + verified);

    // /bin/false makes the signing command fail. The error message shows the command used
    // -readpass and not -pass.
    Exception e = assertThrows(RuntimeException.class, () -> profile.signWin32NativeFile("dev", script, Path.of("/bin/false")));
    assertTrue(e.getMessage().contains("-readpass ") && !e.getMessage().contains("-pass "), e.getMessage());
  }

  @Test
  void certificateFromCaServer() throws Exception
  {
    try (CaServer ca = new CaServer(loopback(), "dev-ca", "builder", "secret"))
    {
      // The CA certificate's SHA-256 fingerprint is configured so the profile can check which
      // server it is talking to.
      String fingerprint = CertTools.getFingerprint(ca.getCaCert(), "SHA-256");
      LocalSigningProfile profile = (LocalSigningProfile) SigningProfile.make(caProfile("ok", ca, "secret", fingerprint));
      // A successful check replaces the self-signed certificate with a chain of leaf plus CA
      // certificate.
      profile.checkCaServer();

      X509Certificate[] chain = profile.getX509CertificateChain("dev");
      assertEquals(2, chain.length);
      assertEquals(ca.getCaCert(), chain[1]);
      // `verify` throws unless the leaf was signed by the CA key.
      chain[0].verify(ca.getCaCert().getPublicKey());
      X500Principal subject = new X500Principal(new X500Name(profile.getDname("dev")).getEncoded());
      assertEquals(subject, chain[0].getSubjectX500Principal());
      assertEquals(subject, new X500Principal(profile.getCertificateSigningRequest("dev").getSubject().getEncoded()));
      // 1.3.6.1.5.5.7.3.3 is the code-signing extended key usage.
      assertEquals(List.of("1.3.6.1.5.5.7.3.3"), chain[0].getExtendedKeyUsage());

      X509Certificate[] other = SigningProfile.make(dir.resolve("other.xml")).getX509CertificateChain("dev");
      // A chain issued for another profile's key is refused for this alias.
      assertThrows(SecurityException.class, () -> profile.setX509CertificateChain("dev", other));

      LocalSigningProfile wrongPass = (LocalSigningProfile) SigningProfile.make(caProfile("pass", ca, "guess", fingerprint));
      assertThrows(Exception.class, wrongPass::checkCaServer);
      assertEquals(1, wrongPass.getX509CertificateChain("dev").length, "keeps its self-signed certificate");
      // The leaf's fingerprint in place of the CA's is a mismatch, so the check fails.
      LocalSigningProfile wrongServer = (LocalSigningProfile) SigningProfile.make(caProfile("fp", ca, "secret", CertTools.getFingerprint(chain[0], "SHA-256")));
      assertThrows(Exception.class, wrongServer::checkCaServer);
    }
  }

  private Path caProfile(String name, CaServer ca, String password, String fingerprint) throws Exception
  {
    return write(dir.resolve(name + ".xml"), "niagara.signing.caserver.url", ca.getUrl().toString(),
      "niagara.signing.caserver.user", "builder", "niagara.signing.caserver.pass", password,
      "niagara.signing.caserver.fingerprint", fingerprint, "niagara.signing.caserver.profile", "dev-ca");
  }

  private static InetSocketAddress loopback()
  {
    // Port 0 asks the socket bind for any free port.
    return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
  }

  private static Path write(Path xml, String... keyValues) throws Exception
  {
    Properties props = new Properties();
    // Arguments are read in key and value pairs; an odd count would run past the end of the array.
    for (int i = 0; i < keyValues.length; i += 2)
      props.setProperty(keyValues[i], keyValues[i + 1]);
    try (OutputStream out = Files.newOutputStream(xml))
    {
      // Written in Java's XML properties format, which `read` loads back.
      props.storeToXML(out, null);
    }
    return xml;
  }

  private static Properties read(Path xml) throws Exception
  {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(xml))
    {
      props.loadFromXML(in);
    }
    return props;
  }

  private static Path writePem(Path file, X509Certificate cert) throws Exception
  {
    StringWriter text = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(text))
    {
      writer.writeObject(cert);
    }
    return Files.writeString(file, text.toString());
  }

  private static void assertJarVerifies(Path jar, String... entries) throws Exception
  {
    // Uses the jarsigner of the running Java installation.
    String out = run(Path.of(System.getProperty("java.home"), "bin", "jarsigner").toString(), "-verify", jar.toString());
    assertTrue(out.contains("jar verified."), out);
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar)))
    {
      for (ZipEntry e; (e = in.getNextEntry()) != null; )
        names.add(e.getName());
    }
    // Counting distinct names catches an entry written twice.
    assertEquals(names.size(), names.stream().distinct().count(), "no entry twice: " + names);
    assertTrue(names.containsAll(List.of(entries)), names.toString());
  }

  private static String run(String... command) throws Exception
  {
    // Standard error is merged into output, which is read to the end before `waitFor`, so a full
    // pipe cannot stall the process.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    p.waitFor();
    return out.toString(StandardCharsets.UTF_8);
  }

  private record Verified(SignerInformation signer, X509Certificate cert) {}

  /** Checks a detached signature block over content and returns its signer. */
  private static Verified verifyBlock(byte[] block, byte[] content) throws Exception
  {
    // The content is supplied separately because the block is detached and does not carry it.
    CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(content), block);
    SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
    // The signer's certificate is found among the block's certificates by its signer id.
    X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
    return new Verified(signer, new JcaX509CertificateConverter().getCertificate(holder));
  }
}
