/*
 * Builds the module manifest element for a module build from lazily evaluated Gradle properties,
 * which are set either from plain values or from providers; loadProviders wires most of them to
 * the extension. The getters carry @Input, @Internal or @Nested so Gradle can track them as task
 * inputs. toElement writes the root attributes, then the dependencies, the installation block, any
 * include files merged into the root, and the module parts, and last it runs the withXml actions.
 * Dependencies come from jars in the search configurations that carry META-INF/module.xml, with
 * dependencies declared in the build used as overrides by name.
 */
package com.tridium.gradle.plugins.module.util;

import com.tridium.gradle.plugins.module.NiagaraModuleExtension;
import com.tridium.gradle.plugins.util.DependencyElement;
import com.tridium.gradle.plugins.util.XmlManifest;
import com.tridium.util.CollectionUtil;
import com.tridium.util.Version;

import groovy.lang.Closure;
import groovy.lang.DelegatesTo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.gradle.api.Action;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.gradle.api.file.FileCollection;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.PropertyState;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.Optional;
import org.gradle.util.ConfigureUtil;

/**
 * Each instance belongs to one project, which it uses to build file collections and to read the
 * forceBackwardsDependency property.
 */
public class ModuleXml
  extends XmlManifest<ModuleXml>
{
/*- Constructors -*/

  public ModuleXml(ProviderFactory providerFactory, Project project)
  {
    this.project       = project;
    this.name          = providerFactory.property(String.class);
    this.bajaVersion   = providerFactory.property(String.class);
    this.vendor        = providerFactory.property(String.class);
    this.vendorVersion = providerFactory.property(String.class);
    this.description   = providerFactory.property(String.class);
    this.preferredSymbol = providerFactory.property(String.class);
    this.nre           = providerFactory.property(Boolean.class);
    this.autoload      = providerFactory.property(Boolean.class);
    this.installable   = providerFactory.property(Boolean.class);
    this.moduleName    = providerFactory.property(String.class);
    this.runtimeProfile = providerFactory.property(ModulePart.RuntimeProfile.class);
    this.buildHost     = providerFactory.property(String.class);
    // The raw cast lets an untyped List property hold ModulePart entries. It starts as an empty
    // list, so getModuleParts returns an empty list instead of failing when nothing is set.
    this.moduleParts   = (PropertyState)providerFactory.property(List.class);
    this.moduleParts.set(new ArrayList());
    this.dependsOnBaja = providerFactory.property(Boolean.class);
    // Defaults to true, so NRE modules get a baja dependency unless this is switched off.
    this.dependsOnBaja.set(true);
    // Starts as an empty collection; includeFile grows it.
    this.includeFiles  = this.project.files();
  }

/*- Public Methods -*/
  public void loadProviders(NiagaraModuleExtension extension)
  {
    setBajaVersion(extension.getBajaVersionProvider());
    setPreferredSymbol(extension.getPreferredSymbolProvider());
    setModuleName(extension.getModuleNameProvider());
    setRuntimeProfile(extension.getRuntimeProfileProvider());
    setNre(extension.getNreProvider());
    setAutoload(extension.getAutoloadProvider());
    setInstallable(extension.getInstallableProvider());
    setModuleParts(extension.getModulePartsProvider());
    setVendor(extension.getVendorProvider());
    setVendorVersion(extension.getVendorVersionProvider());
    setDescription(extension.getDescriptionProvider());
  }
  @Input
  public String getName()
  {
    return name.getOrNull();
  }
  
  public void setName(String name)
  {
    this.name.set(name);
  }
  
  public void setName(Provider<String> name)
  {
    this.name.set(name);
  }
  
  @Input
  public String getBajaVersion()
  {
    return bajaVersion.getOrNull();
  }
  
  public void setBajaVersion(String bajaVersion)
  {
    this.bajaVersion.set(bajaVersion);
  }
  
  public void setBajaVersion(Provider<String> bajaVersion)
  {
    this.bajaVersion.set(bajaVersion);
  }
  
  @Input
  public String getVendor()
  {
    return vendor.getOrNull();
  }
  
  public void setVendor(String vendor)
  {
    this.vendor.set(vendor);
  }
  
  public void setVendor(Provider<String> vendor)
  {
    this.vendor.set(vendor);
  }
  
  @Input
  public String getVendorVersion()
  {
    return vendorVersion.getOrNull();
  }
  
  public void setVendorVersion(String vendorVersion)
  {
    this.vendorVersion.set(vendorVersion);
  }
  
  public void setVendorVersion(Provider<String> vendorVersion)
  {
    this.vendorVersion.set(vendorVersion);
  }
  
  @Input
  public String getDescription()
  {
    return description.getOrNull();
  }
  
  public void setDescription(String description)
  {
    this.description.set(description);
  }
  
  public void setDescription(Provider<String> description)
  {
    this.description.set(description);
  }
  
  @Input
  public String getPreferredSymbol()
  {
    // Falls back to the module name. For example, with moduleName "foo" and no symbol set, the
    // preferredSymbol attribute becomes "foo".
    if (preferredSymbol.isPresent())
    {
      return preferredSymbol.get();
    }
    return getModuleName();
  }
  
  public void setPreferredSymbol(String preferredSymbol)
  {
    this.preferredSymbol.set(preferredSymbol);
  }
  
  public void setPreferredSymbol(Provider<String> preferredSymbol)
  {
    this.preferredSymbol.set(preferredSymbol);
  }
  
  @Input
  public boolean isNre()
  {
    // nre must have a value before this is called, because the Boolean from getOrNull is unboxed.
    // The same holds for isAutoload and getDependsOnBaja.
    return this.nre.getOrNull();
  }
  
  public void setNre(boolean nre)
  {
    this.nre.set(nre);
  }
  
  public void setNre(Provider<Boolean> nre)
  {
    this.nre.set(nre);
  }
  
  @Input
  public boolean isAutoload()
  {
    return autoload.getOrNull();
  }
  
  public void setAutoload(boolean autoload)
  {
    this.autoload.set(autoload);
  }
  
  public void setAutoload(Provider<Boolean> autoload)
  {
    this.autoload.set(autoload);
  }

  @Input
  public boolean isInstallable() { return this.installable.get(); }

  public void setInstallable(boolean installable) { this.installable.set(installable); }

  public void setInstallable(Provider<Boolean> installable) { this.installable.set(installable); }


  @Input
  public String getModuleName()
  {
    return moduleName.getOrNull();
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName.set(moduleName);
  }

  public void setModuleName(Provider<String> moduleName)
  {
    this.moduleName.set(moduleName);
  }

  @Input
  public ModulePart.RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile.getOrNull();
  }

  public void setRuntimeProfile(ModulePart.RuntimeProfile runtimeProfile)
  {
    this.runtimeProfile.set(runtimeProfile);
  }

  public void setRuntimeProfile(Provider<ModulePart.RuntimeProfile> runtimeProfile)
  {
    this.runtimeProfile.set(runtimeProfile);
  }

  @Internal
  public String getBuildHost()
  {
    return buildHost.getOrNull();
  }

  public void setBuildHost(String buildHost)
  {
    this.buildHost.set(buildHost);
  }

  public void setBuildHost(Provider<String> buildHost)
  {
    this.buildHost.set(buildHost);
  }

  @Input
  public List<ModulePart> getModuleParts()
  {
    return moduleParts.get();
  }

  public void setModuleParts(List<ModulePart> moduleParts)
  {
    this.moduleParts.set(moduleParts);
  }

  public void setModuleParts(Provider<List<ModulePart>> moduleParts)
  {
    this.moduleParts.set(moduleParts);
  }

  @Internal
  public Set<Configuration> getDependencySearchConfigurations()
  {
    // Returns the live set itself, so callers can add configurations to it directly.
    return dependencySearchConfigurations;
  }

  public void setDependencySearchConfigurations(Collection<Configuration> dependencySearchConfigurations)
  {
    // Replaces the whole set, whereas dependencySearchConfigurations(...) appends to it. Insertion
    // order is kept and duplicates are dropped.
    this.dependencySearchConfigurations.clear();
    this.dependencySearchConfigurations.addAll(dependencySearchConfigurations);
  }
  
  public void dependencySearchConfigurations(Configuration... dependencySearchConfigurations)
  {
    this.dependencySearchConfigurations.addAll(Arrays.asList(dependencySearchConfigurations));
  }
  
  @InputFiles
  @Optional
  public FileCollection getIncludeFiles()
  {
    return this.includeFiles;
  }
  
  public void includeFile(Object includeFile)
  {
    // Each call builds a new combined collection from the current one plus whatever project.files
    // resolves from the given notation.
    this.includeFiles = getIncludeFiles().plus(project.files(includeFile));
  }
  
  @Input
  public boolean getDependsOnBaja()
  {
    return this.dependsOnBaja.getOrNull();
  }
  
  public void setDependsOnBaja(boolean dependsOnBaja)
  {
    this.dependsOnBaja.set(dependsOnBaja);
  }
  
  public void setDependsOnBaja(Provider<Boolean> dependsOnBaja)
  {
    this.dependsOnBaja.set(dependsOnBaja);
  }
  
  @Input
  public Set<DependencyElement> getDependencies()
  {
    // These declared dependencies act only as overrides: toElement keys them by name and applies
    // them to dependencies found in jars.
    return dependencies.resolve();
  }
  
  public void dependencies(Closure<XmlManifest<ModuleXml>.DependencyWrapper> c)
  {
    c.setDelegate(dependencies);
    // DELEGATE_FIRST sends calls inside the closure to the wrapper before the script's own scope.
    c.setResolveStrategy(Closure.DELEGATE_FIRST);
    c.call();
  }
  
  @Nested
  public Installation getInstallation()
  {
    return installation;
  }
  
  public void installation(@DelegatesTo(Installation.class) Closure<Installation> c)
  {
    c.setDelegate(installation);
    c.setResolveStrategy(Closure.DELEGATE_FIRST);
    c.call();
  }
  
  public void withXml(@DelegatesTo(XElem.class) Closure<XElem> c)
  {
    // The closure becomes an Action that runs with the element as its delegate. Actions run in
    // registration order at the end of toElement.
    xmlActions.add(ConfigureUtil.configureUsing(c));
  }
  
  public void withXml(Action<XElem> action)
  {
    xmlActions.add(action);
  }
  
  @Internal
  protected Version getVersion()
  {
    final String version = getVendorVersion();
    // A missing vendor version maps to Version.ZERO instead of failing.
    return (version == null) ? Version.ZERO : new Version(version);
  }
  
  public XElem toElement()
  throws Exception
  {
    final XElem root = new XElem("module");
    root.setAttr("name", getName());
    root.setAttr("bajaVersion", this.getBajaVersion());
    root.setAttr("vendor", this.getVendor());
    root.setAttr("vendorVersion", this.getVendorVersion());
    root.setAttr("description", this.getDescription());
    root.setAttr("preferredSymbol", this.getPreferredSymbol());
    root.setAttr("nre", String.valueOf(this.isNre()));
    root.setAttr("autoload", String.valueOf(this.isAutoload()));
    root.setAttr("installable", String.valueOf(this.isInstallable()));
    // The current time is used, so two calls never produce identical elements.
    root.setAttr("buildMillis", String.valueOf(System.currentTimeMillis()));
    root.setAttr("buildHost", this.getBuildHost());    
    root.setAttr("moduleName", this.getModuleName());
    // runtimeProfile must be set, because toString is called on it.
    root.setAttr("runtimeProfile", this.getRuntimeProfile().toString());

    final XElem dependenciesElem = new XElem("dependencies");
    // Two declared dependencies with the same name make toMap throw IllegalStateException.
    final Map<String, NiagaraModuleDependency> dependencyOverrides =
      getDependencies().stream()
        .map(d -> new NiagaraModuleDependency(d.getVendor(), d.getNameAttribute(), d.getVersion()))
        .collect(Collectors.toMap(k -> k.getName(), v -> v));
    final Set<NiagaraModuleDependency> dependencies = findModuleDependencies(dependencyOverrides);
    // The dependencies element is added only when something was found, while an empty dirs element
    // is always added.
    if (!dependencies.isEmpty())
    {
      for (NiagaraModuleDependency dependency : dependencies)
      {
        dependenciesElem.addContent(dependency.asXml());
      }
      root.addContent(dependenciesElem);
    }   
    root.addContent(new XElem("dirs"));

    // An installation element is written only if noRunningStation is true or there are
    // installation dependencies or exclusions. The noRunningStation attribute appears only when it
    // is true.
    if (!installation.isEmpty())
    {
      final XElem installationElem = new XElem("installation");
      if (installation.isNoRunningStation())
      {
        installationElem.setAttr("noRunningStation", String.valueOf(installation.isNoRunningStation()));
      }
      final XElem dependencyElement = new XElem("dependencies");
      final Set<DependencyElement> installationDependencies = installation.getDependencies();
      // Each child element is attached only when its set is non-empty, so an installation with
      // only exclusions has no dependencies child.
      if (!installationDependencies.isEmpty())
      {
        for (DependencyElement dependency : installationDependencies)
        {
          dependencyElement.addContent(dependency.toElement());
        }
        installationElem.addContent(dependencyElement);
      }

      final XElem exclusionsElement = new XElem("exclusions");
      final Set<DependencyElement> installationExclusions = installation.getExclusions();
      if (!installationExclusions.isEmpty())
      {
        for (DependencyElement dependency : installationExclusions)
        {
          exclusionsElement.addContent(dependency.toElement());
        }
        installationElem.addContent(exclusionsElement);
      }
      root.addContent(installationElem);
    }

    // Without include files an empty types element is added. With include files none is created
    // here, so a types element exists only if an included file supplies one.
    if (!includeFiles.isEmpty())
    {
      for (File includeFile : includeFiles)
      {
        // Entries that do not exist on disk are skipped silently.
        if (!includeFile.exists()) continue;
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(includeFile)))
        {
          final XParser parser = XParser.make(inputStream);
          final List<XElem> includeElements = new LinkedList<>();
          while (parser.next() != -1)
          {
            try
            {
              // An element that fails to parse is logged and skipped, and reading continues with
              // the rest of the file.
              includeElements.add(parser.parseCurrent(false));
            }
            catch (Exception e)
            {
              logger.warn("Error processing: " + includeFile.getAbsolutePath());
              logger.debug("Caused by", e);
            }
          }
          // Children of an element whose name already exists are merged into it
          for (XElem includeElem : includeElements)
          {
            // Example: if an earlier include file added a types element and this file also has a
            // types element with two children, both children are moved into the first types
            // element and the second one is not added.
            final XElem existingElem = root.elem(includeElem.name());
            if (existingElem != null)
            {
              for (XElem child : includeElem.elems())
              {
                includeElem.removeContent(child);
                existingElem.addContent(child);
              }
            }
            else
            {
              root.addContent(includeElem);
            }
          }
        }
      }
    }
    else
    {
      root.addContent(new XElem("types"));
    }

    // Parts are written in list order; an empty list writes no moduleParts element.
    final List<ModulePart> moduleParts = this.getModuleParts();
    if (!moduleParts.isEmpty())
    {
      final XElem modulePartsElem = new XElem("moduleParts");
      for (ModulePart modulePart : moduleParts)
      {
        modulePartsElem.addContent(modulePart.asXml());
      }
      root.addContent(modulePartsElem);
    }
    
    // Actions run last, so they see and can change the complete element, including included
    // content.
    for (Action<XElem> action : xmlActions)
    {
      action.execute(root);
    }
    
    return root;
  }
  
/*- Private Methods -*/
  private Set<NiagaraModuleDependency> findModuleDependencies(Map<String, NiagaraModuleDependency> dependencyOverrides)
  {
    // A HashSet, so equal dependencies are kept once and iteration order is not defined.
    final Set<NiagaraModuleDependency> dependencies = new HashSet<>();
    for (Configuration configuration : dependencySearchConfigurations)
    {
      // Resolution of the configuration happens here, at the time toElement runs.
      final Set<ResolvedArtifact> resolvedArtifacts = configuration.getResolvedConfiguration().getResolvedArtifacts();
      for (ResolvedArtifact artifact : resolvedArtifacts)
      {
        if (excludedDependencyModules.contains(artifact.getName()))
        {
          continue;
        }
        // Only files named *.jar are opened; other artifacts are ignored.
        if (!artifact.getFile().getName().endsWith(".jar")) continue;

        logger.info("Checking {} for dependency information", artifact.getFile());
        try (JarFile jarFile = new JarFile(artifact.getFile()))
        {
          final JarEntry entry = jarFile.getJarEntry("META-INF/module.xml");
          if (entry != null)
          {
            final InputStream is = jarFile.getInputStream(entry);
            final XElem manifest = XParser.make(is).parse(true);
            // A jar whose manifest root is not named module is reported with a warning and
            // contributes nothing.
            if (manifest != null && "module".equals(manifest.name()))
            {
              final String name = manifest.get("name");
              final String vendor = manifest.get("vendor");
              final String vendorVersion = manifest.get("vendorVersion");
              NiagaraModuleDependency dependency = null;
              if (dependencyOverrides.containsKey(name))
              {
                NiagaraModuleDependency override = dependencyOverrides.get(name);
                // An override must name the same vendor as the jar's manifest, otherwise the build
                // stops.
                if (!vendor.equals(override.getVendor()))
                {
                  //noinspection ThrowCaughtLocally
                  throw new InvalidUserDataException(String.format(
                    "Attempt to override dependency %s with different vendor (%s != %s)",
                    name,
                    vendor,
                    override.getVendor()
                  ));
                }
                final Version projectVersion = new Version(vendorVersion);
                final Version overrideVersion = new Version(override.getVendorVersion());
                // When the jar's version compares above the override's, the override would lower
                // the dependency. This is allowed only if the project has a
                // forceBackwardsDependency property.
                if (projectVersion.compareTo(overrideVersion) > 0)
                {
                  logger.lifecycle("Attempt at backwards dependency: project dependency {}:{}:{} > forced dependency {}:{}:{}",
                    vendor, name, vendorVersion,
                    override.getVendor(), override.getName(), override.getVendorVersion()
                  );
                  if (!project.hasProperty("forceBackwardsDependency"))
                  {
                    throw new InvalidUserDataException("Attempt to force a backwards dependency");
                  }
                }
                // The override is used as declared, keeping the user's version instead of the
                // jar's.
                dependency = override;
              }
              if (dependency == null)
              {
                String version = new Version(vendorVersion).toMajorMinorString();
                dependency = new NiagaraModuleDependency(vendor, name, version);
              }
              logger.debug("Adding dependency for {}: {}", this.getName(), dependency.toString());
              dependencies.add(dependency);
            }
            else
            {
              logger.warn("No valid manifest found in dependency {}", artifact.getFile().getAbsolutePath());
            }
          }
          else
          {
            logger.debug("{} is not a module, skipping", artifact.getFile().getAbsolutePath());
          }
        }
        catch (InvalidUserDataException e)
        {
          // Rethrown ahead of the general catch below, so vendor and version errors stop the build
          // instead of being logged.
          throw e;
        }         
        catch (IOException e)
        {
          // Jars that cannot be read are logged at info level and skipped. Any other exception is
          // logged as a warning, and scanning goes on.
          logger.info("Exception reading from module " + artifact.getFile().getAbsolutePath(), e);
        }
        catch (Exception e)
        {
          logger.warn("Exception getting module dependencies for " + artifact.getFile().getAbsolutePath(), e);
        }
      }
    }
    
    // baja is added only when dependsOnBaja and nre are both true, the module is not baja by name
    // or moduleName, and no found or overridden dependency is named baja.
    if (getDependsOnBaja() && isNre())
    {
      final String thisName = this.getName();
      final String moduleName = this.getModuleName();
      if (!"baja".equals(thisName) && !"baja".equals(moduleName))
      {
        final java.util.Optional<NiagaraModuleDependency> hasBajaDependency =
          dependencies.stream().filter((dep) -> "baja".equals(dep.getName())).findAny();
        if (!hasBajaDependency.isPresent())
        {
          // The added baja dependency always uses the fixed version 4.0.
          final NiagaraModuleDependency bajaDependency = new NiagaraModuleDependency("Tridium", "baja", "4.0");
          dependencies.add(bajaDependency);
        }
      }
    }
    
    return dependencies;
  }

  /**
   * Groups the installation settings that toElement writes. Its two wrappers are filled through
   * the dependencies and exclusions closures.
   */
  public class Installation
  {
    @Input
    public boolean isNoRunningStation()
    {
      return noRunningStation;
    }
    
    public void setNoRunningStation(boolean noRunningStation)
    {
      this.noRunningStation = noRunningStation;
    }
    
    @Input
    public Set<DependencyElement> getDependencies()
    {
      return dependencies.resolve();
    }
    
    @Input
    public Set<DependencyElement> getExclusions()
    {
      return exclusions.resolve();
    }
    
    @Internal
    public boolean isEmpty()
    {
      // Empty means noRunningStation is false and both sets resolve to nothing, in which case
      // toElement writes no installation element.
      return !noRunningStation && getDependencies().isEmpty() && getExclusions().isEmpty();
    }
    
    public void dependencies(Closure<XmlManifest<ModuleXml>.DependencyWrapper> c)
    {
      c.setDelegate(dependencies);
      c.setResolveStrategy(Closure.DELEGATE_FIRST);
      c.call();
    }
  
    public void exclusions(Closure<XmlManifest<ModuleXml>.DependencyWrapper> c)
    {
      c.setDelegate(exclusions);
      c.setResolveStrategy(Closure.DELEGATE_FIRST);
      c.call();
    }
  
    private boolean noRunningStation         = false;
    /**
     * The qualified new is required because DependencyWrapper is an inner class bound to an
     * XmlManifest instance, here the enclosing ModuleXml.
     */
    private final XmlManifest<ModuleXml>.DependencyWrapper dependencies = ModuleXml.this.new DependencyWrapper();
    private final XmlManifest<ModuleXml>.DependencyWrapper exclusions = ModuleXml.this.new DependencyWrapper();
  }

/*- Class Variables -*/

  private final Set<String> excludedDependencyModules = CollectionUtil.setOf(
    "activation",
    "jettyWrapper",
    "niagarad",
    "nre",
    "npsdkTest",
    "nacl",
    "splash"
  );
  private final PropertyState<String> name;
  private final PropertyState<String> bajaVersion;
  private final PropertyState<String> vendor;
  private final PropertyState<String> vendorVersion;
  private final PropertyState<String> description;
  private final PropertyState<String> preferredSymbol;
  private final PropertyState<Boolean> nre;
  private final PropertyState<Boolean> autoload;
  private final PropertyState<Boolean> installable;
  private final PropertyState<String> moduleName;
  private final PropertyState<ModulePart.RuntimeProfile> runtimeProfile;
  private final PropertyState<String> buildHost;
  private final PropertyState<List<ModulePart>> moduleParts;
  /**
   * Ordered, so jars are scanned in the order configurations were added.
   */
  private final LinkedHashSet<Configuration> dependencySearchConfigurations = new LinkedHashSet<>();
  /**
   * Not final, because includeFile replaces it with a combined collection.
   */
  private FileCollection includeFiles;
  private final Project project;
  private final PropertyState<Boolean> dependsOnBaja;
  
  private static final Logger logger                    = Logging.getLogger(ModuleXml.class);  
  /**
   * Keeps withXml actions in registration order and stores an action registered twice only once.
   */
  private final LinkedHashSet<Action<XElem>> xmlActions = new LinkedHashSet<>();
  
  /**
   * Holds the top-level declared dependencies, separate from the installation's two wrappers.
   */
  private final XmlManifest<ModuleXml>.DependencyWrapper dependencies = new XmlManifest.DependencyWrapper();
  private final Installation installation = new Installation();
}
