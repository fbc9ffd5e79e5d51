/*
 * Drives the build's signing tasks end to end on a throwaway Gradle project. The module task is
 * expected to write META-INF/module.xml, sign the jar once per alias, copy it to its install
 * directory and write a detached .sig beside it. A small signed-archive subclass is expected to
 * put a SHA-256 digest for every entry in the manifest and one signature pair per alias. setUp
 * points user.home into the temp directory before the project exists, so each test gets its own
 * default signing profile, and tearDown restores the real value. signers checks jar signatures by
 * reading an entry through.
 */
package com.tridium.gradle;

import static com.tridium.gradle.GradleProjects.execute;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipOutputStream;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.gradle.api.Project;
import org.gradle.api.internal.DocumentationRegistry;
import org.gradle.api.internal.file.archive.ZipCopyAction;
import org.gradle.api.internal.file.copy.CopyAction;
import org.gradle.api.internal.file.copy.DefaultZipCompressor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.gradle.plugins.module.NiagaraModuleExtension;
import com.tridium.gradle.plugins.module.task.Module;
import com.tridium.gradle.plugins.signing.TaskUtil;
import com.tridium.gradle.plugins.task.AbstractSignedArchiveTask;
import com.tridium.signing.SigningProfile;

class SigningTasksTest
{
  /**
   * JUnit's per-test temp directory: the user home, the project and its class files all live under
   * it, so nothing leaks between tests.
   */
  @TempDir Path dir;
  Project project;
  /**
   * Holds the JVM's real user.home so tearDown can put it back; without that, later tests in the
   * same JVM would keep using a deleted temp home.
   */
  String userHome;

  /** The build's default signing profile lives in the user's home: a new one per test. */
  @BeforeEach
  void setUp() throws Exception
  {
    userHome = System.getProperty("user.home");
    // Replaced before the project or any task is created, so every signing-profile lookup in the
    // test resolves under dir/user.
    System.setProperty("user.home", dir.resolve("user").toString());
    project = GradleProjects.project(dir.resolve("demo").toFile());
    Files.createDirectories(dir.resolve("demo/classes/a"));
    // The only input file; jar.from("classes") and zip.from("classes") resolve relative to the
    // demo project directory, so each archive gets exactly one entry, a/BThing.class.
    Files.write(dir.resolve("demo/classes/a/BThing.class"), new byte[] { (byte)0xca, (byte)0xfe });
  }

  @AfterEach
  void tearDown()
  {
    System.setProperty("user.home", userHome);
  }

  @Test
  void moduleTaskWritesModuleXmlSignsInstallsAndWritesSig() throws Exception
  {
    NiagaraModuleExtension niagaraModule = new NiagaraModuleExtension(project);
    niagaraModule.setModuleName("demo");
    niagaraModule.setRuntimeProfile("rt");
    niagaraModule.setVendor("Acme");
    niagaraModule.setVendorVersion("1.2");
    Module jar = project.getTasks().create("moduleJar", Module.class);
    jar.setBaseName("demo-rt");
    jar.setDestinationDir(dir.resolve("demo/build/libs").toFile());
    jar.from("classes");
    // Two aliases mean two signers per entry. The expected name META-INF/MYCOMPA2.SF shows how
    // signature files are named: "mycompany" is upper-cased, cut to seven characters and given its
    // 1-based position, 2.
    jar.setAliases("dev,mycompany");
    jar.setInstallDir(dir.resolve("home/bin/ext").toFile());
    jar.moduleManifest(manifest ->
    {
      manifest.loadProviders(niagaraModule);
      manifest.setName("demo-rt");
    });
    execute(jar);

    File installed = dir.resolve("home/bin/ext/demo-rt.jar").toFile();
    // Opened with verify set to true, so reading an entry checks it against the signature files.
    try (JarFile jarFile = new JarFile(installed, true))
    {
      XElem module = XParser.make(jarFile.getInputStream(jarFile.getJarEntry("META-INF/module.xml"))).parse();
      assertEquals("demo-rt Acme 1.2 rt", String.join(" ", module.get("name"), module.get("vendor"), module.get("vendorVersion"), module.get("runtimeProfile")));
      // No dependencies element is expected here because the jar installs into bin/ext.
      assertNull(module.elem("dependencies"), "a bin/ext jar does not depend on baja");
      assertEquals(2, signers(jarFile, "a/BThing.class"));
      assertNotNull(jarFile.getEntry("META-INF/MYCOMPA2.SF"));
    }

    // The profile is held at the root: a second, unrelated task must get the very same instance.
    SigningProfile profile = TaskUtil.getRootSigningProfile(jar);
    assertSame(profile, TaskUtil.getRootSigningProfile(project.getTasks().create("other")));
    // The .sig file is a SHA256withRSA signature over the whole installed jar's bytes, checked
    // with the public key of the first certificate in the "dev" alias's chain.
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(profile.getX509CertificateChain("dev")[0].getPublicKey());
    sig.update(Files.readAllBytes(installed.toPath()));
    assertTrue(sig.verify(Files.readAllBytes(dir.resolve("home/bin/ext/demo-rt.jar.sig"))));
  }

  /** A signed archive as a build script would declare one: a zip with the signed manifest. */
  public static class SignedZip extends AbstractSignedArchiveTask
  {
    @Override
    protected CopyAction createCopyAction()
    {
      // Writes the archive to getArchivePath with DEFLATED entries and UTF-8 entry names;
      // AbstractSignedArchiveTask supplies the signed manifest and signature files.
      return new ZipCopyAction(getArchivePath(), new DefaultZipCompressor(false, ZipOutputStream.DEFLATED), new DocumentationRegistry(), "UTF-8", false);
    }
  }

  @Test
  void signedArchiveTaskDigestsEveryEntryAndSignsPerAlias() throws Exception
  {
    SignedZip zip = project.getTasks().create("signedZip", SignedZip.class);
    zip.setBaseName("demo");
    zip.setExtension("zip");
    zip.setDestinationDir(dir.resolve("demo/build").toFile());
    zip.from("classes");
    // A LinkedHashSet keeps the alias order, and the order fixes the numbering: dev becomes DEV1
    // and mysigningkey becomes MYSIGNI2.
    zip.getAliasesPropertyState().set(new LinkedHashSet<>(List.of("dev", "mysigningkey")));
    execute(zip);

    try (JarFile jarFile = new JarFile(zip.getArchivePath(), true))
    {
      assertNotNull(jarFile.getManifest().getAttributes("a/BThing.class").getValue("SHA-256-Digest"));
      assertEquals(2, signers(jarFile, "a/BThing.class"));
      // Directory entries are filtered out and the names sorted, so the list must be exactly the
      // manifest plus one .RSA and .SF pair per alias.
      assertEquals(List.of("META-INF/DEV1.RSA", "META-INF/DEV1.SF", "META-INF/MANIFEST.MF", "META-INF/MYSIGNI2.RSA", "META-INF/MYSIGNI2.SF"),
        Collections.list(jarFile.entries()).stream().map(JarEntry::getName).filter(n -> n.startsWith("META-INF/") && !n.endsWith("/")).sorted().toList());
    }
  }

  /** Reads the entry through, so the jar's signatures are checked, and counts its signers. */
  private static int signers(JarFile jarFile, String name) throws Exception
  {
    JarEntry entry = jarFile.getJarEntry(name);
    // JarFile only fills in an entry's code signers after its stream has been read to the end, so
    // the bytes are read and discarded first.
    try (InputStream in = jarFile.getInputStream(entry))
    {
      in.readAllBytes();
    }
    // getCodeSigners gives null for an unsigned entry, which counts as zero signers.
    return entry.getCodeSigners() == null ? 0 : entry.getCodeSigners().length;
  }
}
