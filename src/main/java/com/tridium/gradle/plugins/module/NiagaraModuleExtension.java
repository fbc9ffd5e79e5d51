/*
 * Holds a module's build settings as lazy Gradle properties created from the owning project,
 * filled with defaults in the constructor. Vendor, vendor version and description are derived on
 * access from the project's group, version and description unless set explicitly. Plain getters
 * unwrap the current values, while the provider getters hand out the lazy objects so other tasks
 * can wire to them before they are final. Each modulePart closure appends a configured ModulePart
 * to a shared list. The install directory is worked out on demand by an inner provider from the
 * installTo string and the niagara_home or niagara_dev_home project properties.
 */
package com.tridium.gradle.plugins.module;

import com.tridium.gradle.plugins.module.util.ModulePart;
import com.tridium.gradle.plugins.module.util.ModulePart.RuntimeProfile;

import groovy.lang.Closure;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.provider.PropertyState;
import org.gradle.api.provider.Provider;

public class NiagaraModuleExtension
{
  public NiagaraModuleExtension(Project project)
  {
    this.project = project;

    certAlias    = project.property(String.class);
    releaseDate  = project.property(String.class);
    bajaVersion  = project.property(String.class);
    preferredSymbol = project.property(String.class);
    moduleName   = project.property(String.class);
    runtimeProfile = project.property(RuntimeProfile.class);
    nre          = project.property(Boolean.class);
    autoload     = project.property(Boolean.class);
    installable  = project.property(Boolean.class);
    vendor      = project.property(String.class);
    vendorVersion    = project.property(String.class);
    description = project.property(String.class);

    // The raw cast is needed because project.property(List.class) yields an untyped list property.
    // Seeding it with a mutable ArrayList lets modulePart add to the same list later.
    moduleParts = (PropertyState) project.property(List.class);
    moduleParts.set(new ArrayList<>());

    certAlias.set(DEFAULT_ALIAS);
    bajaVersion.set(DEFAULT_BAJA_VERSION);
    nre.set(true);
    autoload.set(true);
    installable.set(true);

    //  Use project.provider() so it evaluates the property at access time (which
    //  may not be until later).
    vendor.set(project.provider(() -> String.valueOf(project.getGroup())));
    vendorVersion.set(project.provider(() -> String.valueOf(project.getVersion())));
    // An empty or null project description falls back to a project property named "description".
    // If neither exists the result is "", so this provider never yields null.
    description.set(project.provider(
      () ->
      {
        String description = project.getDescription();
        if ((description == null) || description.isEmpty())
        {
          Object descriptionProperty = project.findProperty("description");
          description = (descriptionProperty == null) ? null : String.valueOf(descriptionProperty);
        }
        if (description == null)
          description = "";
        return description;
      })
    );
  }

  /**
   * Each call builds a fresh ModulePart, applies the closure to it, then appends it. Parts keep
   * call order, and duplicates are not checked.
   */
  public void modulePart(Closure closure)
  {
    ModulePart mp = new ModulePart();
    project.configure(mp, closure);
    moduleParts.get().add(mp);
  }

  /**
   * Resolves immediately through the inner provider, so it throws IllegalStateException when
   * installTo is null or the needed project property is not defined.
   */
  public File getInstallDir()
  {
    return installProvider.get();
  }

  public Provider<File> getInstallDirProvider()
  {
    return installProvider;
  }

  public String getBajaVersion()
  {
    return bajaVersion.getOrNull();
  }

  public Provider<String> getBajaVersionProvider()
  {
    return bajaVersion;
  }

  public void setBajaVersion(String bajaVersion)
  {
    this.bajaVersion.set(bajaVersion);
  }

  public String getPreferredSymbol()
  {
    // Falls back to the module name, so this returns null only when neither value is set.
    if (preferredSymbol.isPresent())
      return preferredSymbol.get();

    return getModuleName();
  }

  public Provider<String> getPreferredSymbolProvider()
  {
    return preferredSymbol;
  }

  public void setPreferredSymbol(String preferredSymbol)
  {
    this.preferredSymbol.set(preferredSymbol);
  }

  public String getModuleName()
  {
    return moduleName.getOrNull();
  }

  public Provider<String> getModuleNameProvider()
  {
    return moduleName;
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName.set(moduleName);
  }

  public RuntimeProfile getRuntimeProfile()
  {
    return runtimeProfile.getOrNull();
  }

  public Provider<RuntimeProfile> getRuntimeProfileProvider()
  {
    return runtimeProfile;
  }

  public void setRuntimeProfile(String runtimeProfile)
  {
    // Enum valueOf matches constant names exactly and case-sensitively. Any other string throws
    // IllegalArgumentException.
    this.runtimeProfile.set(RuntimeProfile.valueOf(runtimeProfile));
  }

  public void setRuntimeProfile(RuntimeProfile runtimeProfile)
  {
    this.runtimeProfile.set(runtimeProfile);
  }

  public List<ModulePart> getModuleParts()
  {
    return moduleParts.get();
  }

  public Provider<List<ModulePart>> getModulePartsProvider()
  {
    return moduleParts;
  }

  public boolean isNre()
  {
    return nre.getOrNull();
  }

  public Provider<Boolean> getNreProvider()
  {
    return nre;
  }

  public void setNre(boolean nre)
  {
    this.nre.set(nre);
  }

  public boolean isInstallable()
  {
    return installable.getOrNull();
  }

  public Provider<Boolean> getInstallableProvider()
  {
    return installable;
  }

  public void setInstallable(boolean installable)
  {
    this.installable.set(installable);
  }

  public boolean isAutoload()
  {
    return autoload.getOrNull();
  }

  public Provider<Boolean> getAutoloadProvider()
  {
    return autoload;
  }

  public void setAutoload(boolean autoload)
  {
    this.autoload.set(autoload);
  }

  public String getInstallTo()
  {
    return installTo;
  }

  public void setInstallTo(String installTo)
  {
    this.installTo = installTo;
  }

  public String getVendor()
  {
    return vendor.getOrNull();
  }

  public Provider<String> getVendorProvider()
  {
    return vendor;
  }

  public void setVendor(String vendor)
  {
    this.vendor.set(vendor);
  }

  public String getVendorVersion()
  {
    return vendorVersion.getOrNull();
  }

  public Provider<String> getVendorVersionProvider()
  {
    return vendorVersion;
  }

  public void setVendorVersion(String vendorVersion)
  {
    this.vendorVersion.set(vendorVersion);
  }

  public String getDescription()
  {
    return description.getOrNull();
  }

  public Provider<String> getDescriptionProvider()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description.set(description);
  }

  /**
   * Uses get() rather than getOrNull(), relying on the default alias set in the constructor so a
   * value is present.
   */
  public String getCertAlias()
  {
    return certAlias.get();
  }

  public Provider<String> getCertAliasProvider()
  {
    return certAlias;
  }

  public void setCertAlias(String certAlias)
  {
    this.certAlias.set(certAlias);
  }

  public String getPatch()
  {
    return patch;
  }

  public void setPatch(String patch)
  {
    this.patch = patch;
  }

  /**
   * The check runs on every read, not when the value is set, so a bad value fails only when first
   * read. ISO_LOCAL_DATE needs a four-digit year and two-digit month and day, and it rejects
   * impossible values such as month 13. The original string is returned unchanged, and null passes
   * through unchecked.
   */
  public String getReleaseDate()
  {
    String rd = releaseDate.getOrNull();
    if (rd != null)
    {
      try
      {
        LocalDate.parse(rd, DateTimeFormatter.ISO_LOCAL_DATE);
      }
      catch (DateTimeParseException e)
      {
        throw new IllegalArgumentException("Release date " + rd + " must be formatted as 'YYYY-MM-DD'", e);
      }
    }
    return rd;
  }

  /**
   * Keeps the value lazy; the provider is not evaluated or checked until getReleaseDate reads it.
   */
  public void setReleaseDate(Provider<String> releaseDate)
  {
    this.releaseDate.set(releaseDate);
  }

  public void setReleaseDate(String releaseDate)
  {
    this.releaseDate.set(releaseDate);
  }

  /**
   * Throws IllegalStateException when the project has no such property.
   */
  private String getProjectProperty(String propertyName)
  {
    // String.valueOf turns any property type into text via its toString.
    if (project.hasProperty(propertyName))
      return String.valueOf(project.property(propertyName));
    else
      throw new IllegalStateException("Project property " + propertyName + " is not defined");
  }

  /**
   * Resolution order: with niagara_home=/opt/n, "." becomes
   * <niagara_dev_home>/fw/<moduleName>/build/libs. An absolute "/tmp/out" is kept as is. The
   * default "modules" becomes /opt/n/modules.
   */
  private File resolveDir(String path)
  {
    // Allow "." to mean the default build/libs directory.
    // Futher expand "." to $NIAGARA_DEV_HOME/fw/<module>/build/libs.
    if (path.equals("."))
      return project.file(getProjectProperty("niagara_dev_home") + "/fw/" + getModuleName() + "/build/libs");

    File dir = new File(path);
    if (dir.isAbsolute())
      return dir;

    // Otherwise, treat everything else as relative to $NIAGARA_HOME.
    return project.file(getProjectProperty("niagara_home") + '/' + path);
  }

  /**
   * Reads installTo on every call, so setInstallTo after this provider is handed out still takes
   * effect. getOrNull delegates to get and therefore throws rather than returning null when
   * installTo is unset. isPresent checks only installTo, not whether the project properties exist.
   */
  private class InstallDirProvider implements Provider<File>
  {
    @Override
    public File get()
    {
      String installTo = getInstallTo();
      if (installTo != null)
        return resolveDir(installTo);
      else
        throw new IllegalStateException("No value for installTo has been set");
    }

    @Override
    public File getOrNull()
    {
      return get();
    }

    public boolean isPresent()
    {
      return (getInstallTo() != null);
    }
  }

  private final Project project;

  private final PropertyState<String> bajaVersion; // Note: the default value is set in the constructor

  private final PropertyState<String> preferredSymbol;

  private final PropertyState<String> moduleName;

  private final PropertyState<RuntimeProfile> runtimeProfile;

  private final PropertyState<List<ModulePart>> moduleParts;

  private final PropertyState<Boolean> nre; // Note: the default value is set in the constructor

  private final PropertyState<Boolean> installable; // Note: the default value is set in the constructor

  private final PropertyState<Boolean> autoload; // Note: the default value is set in the constructor

  private final PropertyState<String> vendor;

  private final PropertyState<String> vendorVersion;

  private final PropertyState<String> description;

  private final PropertyState<String> certAlias; // Note: the default value is set in the constructor

  /**
   * A plain field, not a lazy property, so it is read only when the install provider resolves. By
   * default it resolves under niagara_home.
   */
  private String installTo = "modules";
  /**
   * No default; stays null until setPatch is called.
   */
  private String patch;

  private final PropertyState<String> releaseDate;

  /**
   * One provider per extension, sharing this instance's installTo and project.
   */
  private final Provider<File> installProvider = new InstallDirProvider();

  private static final String DEFAULT_ALIAS = "Niagara4Modules";
  private static final String DEFAULT_BAJA_VERSION = "0";
  private static final String DEFAULT_VENDOR_NAME = "unknown";
}
