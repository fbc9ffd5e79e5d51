/*
 * Builds module manifests for an in-process Gradle project and checks the XML they write.
 * manifest() creates small jars holding only a module.xml in a flat-dir repository, adds them to a
 * deps configuration, and sets the manifest's name, vendor, version and profile. dsl() runs Groovy
 * against the manifest the way a build script would. names() turns child elements into sorted
 * name:attribute pairs for comparison. The cases cover scanned and declared dependencies, include
 * files, installation settings and module parts, and the vendor and version rules for declared
 * dependencies.
 */
package com.tridium.gradle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.gradle.plugins.module.NiagaraModuleExtension;
import com.tridium.gradle.plugins.module.util.ModuleXml;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

class ModuleXmlTest
{
  @TempDir Path dir;

  /** A module of the project's settings, scanning the jars of configuration "deps" for dependencies. */
  private ModuleXml manifest(Project project, String... jars) throws Exception
  {
    project.getRepositories().flatDir(r -> r.dirs(dir.resolve("repo").toFile()));
    // create throws if a configuration of that name already exists, so each call needs its own
    // project.
    project.getConfigurations().create("deps");
    Files.createDirectories(dir.resolve("repo"));
    for (String jar : jars)
    {
      // Each spec is name:vendor:version. For example, alarm with version 4.15 becomes
      // repo/alarm-1.jar, whose module.xml carries those three attributes, and the jar is added to
      // deps as x:alarm:1.
      String[] p = jar.split(":");
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("repo/" + p[0] + "-1.jar").toFile())))
      {
        zip.putNextEntry(new ZipEntry("META-INF/module.xml"));
        zip.write(("<?xml version=\"1.0\"?>\n<module name=\"" + p[0] + "\" vendor=\"" + p[1] + "\" vendorVersion=\"" + p[2] + "\"/>").getBytes());
      }
      project.getDependencies().add("deps", "x:" + p[0] + ":1");
    }
    NiagaraModuleExtension niagaraModule = new NiagaraModuleExtension(project);
    niagaraModule.setModuleName("demo");
    niagaraModule.setRuntimeProfile("rt");
    niagaraModule.setVendor("Acme");
    niagaraModule.setVendorVersion("4.15.1.2");
    // loadProviders copies the extension's settings. setName then replaces the name with demo-rt,
    // while preferredSymbol keeps the module name demo, as the first case asserts.
    ModuleXml manifest = new ModuleXml(project.getProviders(), project);
    manifest.loadProviders(niagaraModule);
    manifest.setName("demo-rt");
    manifest.dependencySearchConfigurations(project.getConfigurations().getByName("deps"));
    return manifest;
  }

  private static Object dsl(ModuleXml manifest, String script)
  {
    Binding binding = new Binding();
    binding.setVariable("manifest", manifest);
    return new GroovyShell(binding).evaluate(script);
  }

  private static String names(XElem parent)
  {
    // Sorting makes the comparison independent of element order. An element without a name
    // attribute shows as its tag followed by a colon.
    return Arrays.stream(parent.elems()).map(e -> e.name() + ":" + e.get("name", "")).sorted().collect(Collectors.joining(" "));
  }

  @Test
  void moduleXmlHoldsSettingsScannedDependenciesIncludesAndParts() throws Exception
  {
    Project project = GradleProjects.project(dir.toFile());
    ModuleXml manifest = manifest(project, "alarm:Acme:4.15.0.12", "nre:Acme:4.15", "control:Acme:4.14.3");
    Files.writeString(dir.resolve("include.xml"), "<types><type name=\"Thing\"/></types>\n<defs><def name=\"d\"/></defs>");
    manifest.includeFile("include.xml");
    // The output lists alarm, baja and control: nre from the scanned jars does not appear, baja
    // does, and the declared control at 4.15 replaces the scanned 4.14.3 entry.
    dsl(manifest, "manifest.dependencies { dependency { nameAttribute = 'control'; vendor = 'Acme'; version = '4.15' } }\n"
      + "manifest.installation { noRunningStation = true; exclusions { module { nameAttribute = 'old' } } }\n"
      + "manifest.moduleParts = [new com.tridium.gradle.plugins.module.util.ModulePart('demo-ux', " 
      + "com.tridium.gradle.plugins.module.util.ModulePart.RuntimeProfile.ux)]");

    // The element is written with a prolog and parsed back, so the checks run on the XML text
    // itself.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (XWriter writer = new XWriter(buf))
    {
      writer.prolog();
      manifest.toElement().write(writer);
    }
    XElem module = XParser.make(new ByteArrayInputStream(buf.toByteArray())).parse();
    assertEquals("demo-rt Acme 4.15.1.2 demo rt", String.join(" ", module.get("name"), module.get("vendor"),
      module.get("vendorVersion"), module.get("preferredSymbol"), module.get("runtimeProfile")));
    assertEquals("dependency:alarm dependency:baja dependency:control", names(module.elem("dependencies")));
    XElem alarm = Arrays.stream(module.elem("dependencies").elems()).filter(d -> d.get("name").equals("alarm")).findFirst().get();
    assertEquals("4.15", alarm.get("vendorVersion"));
    assertEquals("true", module.elem("installation").get("noRunningStation"));
    assertEquals("module:old", names(module.elem("installation").elem("exclusions")));
    assertEquals("type:Thing", names(module.elem("types")));
    assertEquals("def:d", names(module.elem("defs")));
    assertEquals("modulePart:demo-ux", names(module.elem("moduleParts")));
  }

  @Test
  void declaredDependencyMayNotChangeVendorNorGoBackwards() throws Exception
  {
    // Each case uses its own project folder because manifest() creates the deps configuration,
    // which can exist only once per project.
    Project project = GradleProjects.project(dir.resolve("a").toFile());
    ModuleXml other = manifest(project, "alarm:Acme:4.15");
    dsl(other, "manifest.dependencies { dependency { nameAttribute = 'alarm'; vendor = 'Other'; version = '4.15' } }");
    // A declared vendor that differs from the scanned jar's is rejected when the element is built,
    // not when the dependency is declared.
    assertTrue(assertThrows(InvalidUserDataException.class, other::toElement).getMessage().contains("different vendor"));

    Project second = GradleProjects.project(dir.resolve("b").toFile());
    ModuleXml backwards = manifest(second, "alarm:Acme:4.15");
    dsl(backwards, "manifest.dependencies { dependency { nameAttribute = 'alarm'; vendor = 'Acme'; version = '4.10' } }");
    // Declaring 4.10 below the scanned 4.15 is rejected until the project property
    // forceBackwardsDependency is true; after that the same manifest builds.
    assertThrows(InvalidUserDataException.class, backwards::toElement);
    second.getExtensions().getExtraProperties().set("forceBackwardsDependency", true);
    assertEquals("dependency:alarm dependency:baja", names(backwards.toElement().elem("dependencies")));
  }
}
