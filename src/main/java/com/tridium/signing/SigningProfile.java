package com.tridium.signing;

import com.tridium.support.signing.TextFileSigner;
import com.tridium.support.util.TextExpander;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

/**
 * 
 * <p> SigningProfiles are the context for all subsequent signing operations.
 */
@SuppressWarnings({"WeakerAccess", "unused", "DeprecatedIsStillUsed", "UnnecessaryInterfaceModifier", "UnnecessaryModifier", "unchecked", "unused", "WeakerAccess"})
public abstract class SigningProfile
{
  // Keyed by the profile path that make resolves; a null argument becomes the absolute default
  // path first.
  private static final Map<Path, SigningProfile> profileRegistry = Collections.synchronizedMap(new HashMap<>());

  /**
   * Creates a signing profile.  If the profile exists on disk, then load from disk.  If it
   * does not exist on disk, then generate and return a new profile that will be persisted to
   * disk on next save.  Note that changes to the returned object are by default not saved
   * back to disk.
   * <p> If profile is null, then a default profile is used.
   */
  public static SigningProfile make(Path profile) throws Exception  { return make(profile, null, null); }

  /**
  * Same as {@link #make(Path)} except is allows a dependency on the Gradle
  * project. The project is used to reference project properties.
  */
  public static SigningProfile make(Path profile, Project project) throws Exception 
  {
    return make(profile, null, project);
  }

  /**
  * Same as {@link #make(Path, Project)} except is allows a dependency on
  * a text expander (i.e. macro processor).
  */
  public static SigningProfile make(Path profile, TextExpander expander, Project project) throws Exception 
  {
    if( Objects.isNull(profile)) {
      // Only system properties are expanded here; an unset user.home makes getSystemProperty throw
      // NoSuchElementException.
      String expandedProfile = systemPropertyExpander.expand("${user.home}/.tridium/security/niagara.signing.xml");
      profile = Paths.get(expandedProfile).toAbsolutePath();
    }
    synchronized (profileRegistry) {
      SigningProfile signingProfile = profileRegistry.get(profile);
      if (signingProfile == null) {
        signingProfile = createSigningProfile(profile, expander, project);
        profileRegistry.put(profile, signingProfile);
      }
      return signingProfile;
    }
  }

  private static SigningProfile createSigningProfile(
    Path profile, 
    TextExpander expander, 
    Project project) throws IOException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException 
  {
    Properties props = new Properties();
    // A missing file leaves props empty, so every getter falls back to its default and the type
    // defaults to PROFILE_TYPE_DEFAULT.
    if( Files.exists(profile))
      try( InputStream in = Files.newInputStream(profile)) { props.loadFromXML(in); }
    String profileType = props.getProperty(PROFILE_TYPE_KEY, PROFILE_TYPE_DEFAULT);
    // The named class must extend SigningProfile and declare a (Path, TextExpander, Project,
    // Properties) constructor, otherwise reflection throws.
    Class profileClass  = Class.forName(profileType);
    Constructor<SigningProfile> profileConstructor = profileClass.getDeclaredConstructor(
      new Class[]{Path.class, TextExpander.class, Project.class, Properties.class});
    // The loaded props go to the constructor, so subclasses see the file contents without reading
    // the file again.
    return profileConstructor.newInstance(profile, expander, project, props);
  }

  /**
   * Signing profile constructor.  Note that we explicitly separate 
   * construction (this) from reading configuration that is associated
   * specified disk-based resource represented by profile
   */
  protected SigningProfile(Path profile, TextExpander expander, Project project, Properties props)
  {
    this.profile = profile;
    this.project = project;
    this.props   = props;
    // The default expander resolves tokens through getProfileProperty, in the order project
    // property, system property, host name. An unknown token throws NoSuchElementException.
    if (expander == null)
      this.expander = new TextExpander(this::getProfileProperty);
    else
      this.expander = expander;
  }

  /**
   * Return the disk-based profile for this signing profile.
   */
  public Path getProfile()  { return profile; }

  /**
   * Gets the Distinguished Name (or DN) for this profile.
   *
   * <p> The signing profile should contain the appropriate properties needed
   * to create the default Distinguished Name DN or DN field.  
   * The profile should include sensible defaults for TOKEN properties 
   * that make it the profile self-contained. Each TOKEN property referenced 
   * in the DN should resolve to a value that may be either hard-coded or
   * expressed as a reference to a system property, environmental variable,
   * or project property.
   * 
   * <p> Note when the DN is used as-is without any edits or augmentation, 
   * it is referred to as the Default Distinguished Name.
   * 
   * <p> An example:
   * 
   *   String DEFAULT_DNAME = "O=${customer.org},OU=${customer.orgUnit},CN=${customer.host}"
   *
   * <p> Organizations may need to override these values and should consult with
   * their Cyber Security teams.
   * 
   * @return the expanded distinguished name
   */
  public String getDname()  { return getDname(""); }
  // A null or empty alias expands ${alias} to nothing. Otherwise it expands to the alias in
  // parentheses, e.g. alias "dev" gives CN=user@host(dev).
  public String getDname(String alias)
  {
    // This expander replaces this.expander, so an expander passed to make is not used for the DN.
    // Tokens other than alias go straight to getProfileProperty.
    return getProperty(DNAME_KEY, DNAME_DEFAULT, new TextExpander((s) -> {
      if ("alias".equals(s))
        return (alias != null && !alias.isEmpty()) ? '(' + alias + ')' : "";
      else
        return getProfileProperty(s);
    }));
  }

  /*
   * Return the Time Duration in days for how long certificates created 
   * with this signing profile are valid.
   */
  public int getValidity()  { return this.getPropertyInt(VALIDITY_KEY, VALIDITY_DEFAULT); }

  /*
   * Key size and key algorithm used for keypairs of this signing profile.
   */
  public int getKeySize()    { return this.getPropertyInt(KEYSIZE_KEY, KEYSIZE_DEFAULT); }
  // The default is RSA with KEYSIZE_DEFAULT bits.
  public String getKeyAlg()  { return this.getProperty(KEYALG_KEY, KEYALG_DEFAULT); }

  /**
   * Gets the certificate refresh in days.
   */
  public int getRefresh()  { return this.getPropertyInt(REFRESH_KEY, REFRESH_DEFAULT); }

  /**
   * Associate a certificate with the private key signing profile (alias 
   * for asymmetric keypair.  This permits correlation how the public key 
   * is managed and thus permitted to uniquely identify signers)
   */
  public abstract void setX509CertificateChain(String alias, X509Certificate[] chain) throws Exception;

  /**
   * Return the X.509 certificate (s) associated with profile.
   */
  public abstract X509Certificate[] getX509CertificateChain(String alias) throws Exception;

  /**
   * Issue a certificate signing request (CSR) referencing this profile.
   */
  public abstract PKCS10CertificationRequest getCertificateSigningRequest(String alias) throws Exception;

  /**
   * Generate a keypair and an associated certificate into this profile.
   * Certificate will have alias name associated with the profile.
   */
  public abstract X509Certificate[] generateNewCertificate(String alias) throws Exception;

  /**
   * Sign an pkg/jar/kit/modl with if there is a certificate or certificate
   * chain with a private key that match the requested alias.  
   *
   * @param alias is the alias under which the keypair is stored in the Key Store
   * @param inFile the file to be signed
   * @param outFile the signed file
   *
   * @throws Exception on signing failures
   */
  public abstract void signArchiveFile(String alias, Path inFile, Path outFile) throws Exception;

  // Each overload writes the signed result to outFile; the alias forms choose which stored
  // keypairs sign.
  public abstract void signArchiveFile(String alias, Path inFile, Path outFile, String signerName) throws Exception;
  public abstract void signArchiveFile(String[] aliases, Path inFile, Path outFile) throws Exception;
  public abstract void signArchiveFile(Collection<String> aliases, Path inFile, Path outFile) throws Exception;

  /**
   * Sign a text file (e.g. used by modl files)
   *
   * @param alias is the alias under which the keypair is stored in the Key Store
   * @param inFile the file to be signed
   * @param outFile the signed file
   *
   * @throws Exception on signing failures
   */
  public abstract void signTextFile(String alias, Path inFile, Path outFile, TextFileSigner.CommentLine commentLine) throws Exception;

  /**
   * Sign sig file with a detached signature (signature block file).
   */
  public abstract void signSigFile(String alias, Path inFile) throws Exception;
  // The two-argument form takes no output path.
  public abstract void signSigFile(String alias, Path inFile, Path outFile) throws Exception;

  /**
   * Sign a Native File with the Authenticode Signature logic.
   * <p> This method does support signing Win32 Native signature capability.
   * <p> Or call signWin32NativeFile(alias, inFile, inFile) to overwrite
   * inFile with the results of signing inFile 
   */
  public abstract void signWin32NativeFile(String alias, Path inFile, Path outFile) throws Exception;
  // ext is passed through to the implementation alongside the in and out files.
  public abstract void signWin32NativeFile(String alias, Path inFile, Path outFile, Path ext) throws Exception;

  /**
   * Sign the bytes that are passed into this method and return the bytes
   * produced from the signer.
   */
  public abstract byte[] signBytes(String alias, byte[] inBytes) throws Exception;

// Utilities

  protected void load() throws Exception
  {
    Properties props = new Properties();
    if( Files.exists(profile))
      try (InputStream in = Files.newInputStream(profile))
      {
        props.loadFromXML(in);
      }
    this.props = props;
  }

  protected String getProperty(String key, String defaultValue)
  {
    // Macros are expanded with the profile's own expander.
    return getProperty(key, defaultValue, this.expander);
  }

  /**
   * Get a property, with the ability to run macro expansion on
   * an alternative macro expander.
   */
  protected String getProperty(String key, String defaultValue, TextExpander expander)
  {
    // The key itself is expanded before lookup, so keys may contain tokens.
    String prop;
    // A project property overrides the file value. Its value must be a String here, or the cast
    // throws ClassCastException.
    if (project != null && project.hasProperty(expander.expand(key)))
      prop = (String) project.property(expander.expand(key));
    else
      prop = props.getProperty(expander.expand(key), defaultValue);
    // The value is expanded after lookup, so defaults such as DNAME_DEFAULT get their tokens
    // resolved too. Null only when the key is absent and the default is null.
    if( Objects.nonNull(prop))
      return expander.expand(prop);
    else
      return null;
  }

   /**
    * Same as getProperty, except for it does not expand the property value.
    */
  protected String getRawProperty(String key, String defaultValue)
  {
    String prop;
    if (project != null && project.hasProperty(expander.expand(key)))
      prop = (String) project.property(expander.expand(key));
    else
      prop = props.getProperty(expander.expand(key), defaultValue);
    // The value is returned with any ${...} tokens intact.
    if( Objects.nonNull(prop))
      return prop;
    else
      return null;
  }

   protected void setProperty(String key, String value)
  {
    // Changes stay in memory until save is called.
    props.setProperty(key, value);
  }

  protected int getPropertyInt(String key, int defaultValue)
  {
    String prop;
    // String.valueOf accepts project properties of any type, e.g. an Integer.
    if (project != null && project.hasProperty(expander.expand(key)))
      prop = String.valueOf(project.property(expander.expand(key)));
    else
      prop = props.getProperty(expander.expand(key), String.valueOf(defaultValue));
    // The value is not macro-expanded, so it must be literal digits. Anything else throws
    // NumberFormatException.
    return Integer.parseInt(prop);
  }

  protected void save() throws Exception
  {
    // Creates missing parent directories, so a profile that did not exist when make ran can still
    // be written.
    Files.createDirectories(profile.getParent());
    try (OutputStream out = Files.newOutputStream(profile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))
    {
       props.storeToXML(out, "Code Signing Properties");
    }
  }

  protected String findProjectProperty(String target)
  {
    if (project != null && project.hasProperty(target))
      return String.valueOf(project.property(target));
    else
      return null;
  }

  // Returns null rather than throwing, so getProfileProperty can report the token itself.
  protected static String findSystemProperty(String target)
  {
    String result = System.getProperty(target);
    if (result != null)
      return result;

    // host.name is not a standard system property, so the host name looked up at class load fills
    // in. It is null if that lookup failed.
    if ("host.name".equals(target))
       return hostname;
    else
      return null;
  }

  // Throws rather than returning null, so a missing token stops expansion of the default profile
  // path.
  protected static String getSystemProperty(String target)
  {
    String result = System.getProperty(target);
    if (result != null)
      return result;
    else
      throw new NoSuchElementException("Could not find system property " + target);
  }

  // Project properties take precedence over system properties. Resolution failure throws so the
  // expansion does not continue with a missing value.
  protected String getProfileProperty(String target)
  {
    String result;
    result = findProjectProperty(target);
    if (result != null)
      return result;
    else
      result = findSystemProperty(target);

    if (result != null)
      return result;
    else
      throw new NoSuchElementException("unable to find match for " + target);
  }

// Attributes

  protected Logger log = Logging.getLogger(SigningProfile.class);

  private static final String hostname;

  private static final TextExpander systemPropertyExpander;

  static {
    String _hostname;
    try { 
      // Any failure is caught so class loading never fails. host.name then resolves only as a
      // system property.
      _hostname = InetAddress.getLocalHost().getHostName(); 
    } 
    catch (Exception e) { _hostname = null; }
    hostname = _hostname;
    systemPropertyExpander = new TextExpander(SigningProfile::getSystemProperty);
  }

  protected Path profile;
  protected final TextExpander expander;
  protected Properties props;
  protected Project project;

  public static final String NAME_SPACE           = "niagara.signing";

  public static final String PROFILE_TYPE_KEY     = NAME_SPACE + ".profileType";
  public static final String DNAME_KEY            = NAME_SPACE + ".dname";
  public static final String VALIDITY_KEY         = NAME_SPACE + ".validity";
  public static final String KEYSIZE_KEY          = NAME_SPACE + ".keysize";
  public static final String KEYALG_KEY           = NAME_SPACE + ".keyalg";
  public static final String REFRESH_KEY          = NAME_SPACE + ".refresh";

  public static final String PROFILE_TYPE_DEFAULT = "com.tridium.signing.LocalSigningProfile";
  // ${user.name}, ${host.name} and ${alias} are resolved by getDname.
  public static final String DNAME_DEFAULT        = "C=US,ST=Example State,L=Example City,O=Example Org,OU=For Development Purposes Only Do Not Distribute,CN=${user.name}@${host.name}${alias}";
  // Days.
  public static final int VALIDITY_DEFAULT        = 365; // days
  public static final int KEYSIZE_DEFAULT         = 2048;
  public static final String KEYALG_DEFAULT       = "RSA";
  // Days; just over half of VALIDITY_DEFAULT.
  public static final int REFRESH_DEFAULT         = 183;

}
