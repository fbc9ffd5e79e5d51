/*
 * Signs archives, text files, signature files, native binaries and raw bytes with per-alias
 * private keys and certificate chains held in a JKS keystore file. Every public signing path gets
 * its key and chain through getPrivateKey and getX509CertificateChain, and each of these runs
 * checkCertificate first. That check creates a key with a self-signed code-signing certificate
 * when the alias has none. When the certificate is self-signed or close to expiry, it asks a
 * configured CA server to sign a CSR, and falls back to a new self-signed key on expiry. The store
 * password and each per-alias key password are random strings kept as profile properties. Each
 * keystore change is followed by save(), and load() must run first because it sets keyStore.
 */
package com.tridium.signing;

import com.tridium.gradle.plugins.niagara.util.NiagaraPlatform;
import com.tridium.gradle.plugins.signing.authn.Niagara4BasicCaServerClient;
import com.tridium.gradle.plugins.signing.authn.Niagara4CaServerClient;
import com.tridium.support.cert.CertTools;
import com.tridium.support.signing.ArchiveFileSigner;
import com.tridium.support.signing.OsslSignToolFileSigner;
import com.tridium.support.signing.SigFileSigner;
import com.tridium.support.signing.SignToolFileSigner;
import com.tridium.support.signing.SigningUtil;
import com.tridium.support.signing.TextFileSigner;
import com.tridium.support.signing.Win32NativeFileSigner;
import com.tridium.support.util.TextExpander;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.gradle.api.Project;

public class LocalSigningProfile extends SigningProfile {

  /**
   * Calls load() so that keyStore is opened, or created, before any signing method can use it.
   */
  protected LocalSigningProfile(Path profile, TextExpander expander, Project project, Properties props) throws Exception {
    super(profile, expander, project, props);
    load();
  }

  /** {@inheritDoc} */
  @Override
  public void signArchiveFile(String alias, Path src, Path dest) throws Exception {
    // An empty sigRoot is passed to the four-argument overload.
    signArchiveFile(alias, src, dest, "");
  }

  /** {@inheritDoc} */
  @Override
  public void signArchiveFile(String alias, Path src, Path dest, String sigRoot) throws Exception {
    // Arguments are evaluated left to right, so the certificate check inside getPrivateKey runs
    // before the chain is read. getStandardTsa yields null when no timestamp server is configured.
    final ArchiveFileSigner signer = new ArchiveFileSigner(
      getPrivateKey(alias),
      getX509CertificateChain(alias),
      getStandardTsa()
    );

    // When source and destination are the same file, the signer writes to a sibling temporary
    // file, for example "a.jar" with alias "dev" gives "a.jar_dev". That file is copied over the
    // source, keeping its date, and then deleted, so the signer never reads and writes one path at
    // once.
    if (src.equals(dest)) {
      Path   tdest = src.resolveSibling(src.getFileName() + "_" + alias);
      signer.signFile(src, tdest, alias, sigRoot);
      FileUtils.copyFile(tdest.toFile(), dest.toFile(), true);
      Files.deleteIfExists(tdest);
    } else {
      signer.signFile(src, dest, alias, sigRoot);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void signArchiveFile(String[] aliases, Path src, Path dest) throws Exception {
    signArchiveFile(Arrays.asList(aliases), src, dest);
  }

  /** {@inheritDoc} */
  @Override
  public void signArchiveFile(Collection<String> aliases, Path src, Path dest) throws Exception {
    // Signatures are layered: each alias signs the output of the previous one. count numbers the
    // signatures from 1.
    int  count = 1;
    Path tsrc = src;
    Path tdest = src;
    final Set<Path> tdestList = new HashSet<>();

    try {
      for (String alias: aliases) {
        final ArchiveFileSigner signer = new ArchiveFileSigner(
          getPrivateKey(alias),
          getX509CertificateChain(alias),
          getStandardTsa()
        );

        // The signature name is the first seven characters of the alias in upper case plus the
        // running count. For example, aliases "developer" then "qa" give "DEVELOP1" and "QA2".
        final String sigName;
        if (alias.length() >= 7) {
          sigName = alias.substring(0, 7).toUpperCase() + count++;
        } else {
          sigName = alias.toUpperCase() + count++;
        }

        // Each temporary file sits next to src and becomes the input for the next alias.
        tdest = src.resolveSibling(src.getFileName() + "_" + sigName);
        tdestList.add(tdest);
        signer.signFile(tsrc, tdest, sigName);
        tsrc = tdest;
      }
      // After the loop, tdest is the last temporary file. With no aliases it is still src, so src
      // is copied to dest unsigned.
      Files.createDirectories(dest.getParent());
      FileUtils.copyFile(tdest.toFile(), dest.toFile(), true);
    } finally {
      // Runs even when a signer throws, so intermediate files are removed. src itself is never in
      // this set.
      for (Path path: tdestList) {
        Files.deleteIfExists(path);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void signTextFile(String alias, Path src, Path dest, TextFileSigner.CommentLine comment) throws Exception {
    final TextFileSigner signer = new TextFileSigner(getPrivateKey(alias), getX509CertificateChain(alias), getStandardTsa());
    signer.signFile(src, dest, comment);
  }

  /** {@inheritDoc} */
  @Override
  public void signSigFile(String alias, Path src) throws Exception {
    final SigFileSigner signer = new SigFileSigner(getPrivateKey(alias), getX509CertificateChain(alias), getStandardTsa());
    signer.signFile(src);
  }

  /** {@inheritDoc} */
  @Override
  public void signSigFile(String alias, Path src, Path sigFile) throws Exception {
    // Unlike the two-argument overload, the signature goes to the given sigFile path.
    final SigFileSigner signer = new SigFileSigner(getPrivateKey(alias), getX509CertificateChain(alias), getStandardTsa());
    signer.signFile(src, sigFile);
  }

  /** {@inheritDoc} */
  @Override
  public void signWin32NativeFile(String alias, Path src, Path signtoolPath) throws Exception {
    // The native signer implementation depends on the host OS; signtoolPath is then handed to the
    // signer.
    final Win32NativeFileSigner signer = getWin32NativeFileSigner(signtoolPath, alias);
    signer.signFile(src, signtoolPath);
  }

  /** {@inheritDoc} */
  @Override
  public void signWin32NativeFile(String alias, Path src, Path dest, Path signtoolPath) throws Exception {
    final Win32NativeFileSigner signer = getWin32NativeFileSigner(signtoolPath, alias);
    signer.signFile(src, dest, signtoolPath);
  }

  /**
   * Windows uses SignToolFileSigner and Linux uses OsslSignToolFileSigner. Both get the Windows
   * TSA, which falls back to the standard TSA. Any other OS gets a RuntimeException.
   */
  private Win32NativeFileSigner getWin32NativeFileSigner(Path signtoolPath, String alias) throws Exception {
    if (NiagaraPlatform.getCurrent().isWindows()) {
      return new SignToolFileSigner(getPrivateKey(alias), getX509CertificateChain(alias), getWindowsTsa());
    } else if (NiagaraPlatform.getCurrent().isLinux()) {
      return new OsslSignToolFileSigner(getPrivateKey(alias), getX509CertificateChain(alias), getWindowsTsa());
    } else {
      throw new RuntimeException("Win32 native signing is not supported on this OS");
    }
  }

  /** {@inheritDoc} */
  @Override
  public byte[] signBytes(String alias, byte[] bytes) throws Exception {
    // Builds a signature over the bytes with the standard TSA. The alias goes through the same
    // certificate check as file signing.
    return SigningUtil.generateSignature(bytes, getStandardTsa(),
                                         getPrivateKey(alias), getX509CertificateChain(alias));
  }

  /** {@inheritDoc} */
  @Override
  public void setX509CertificateChain(String alias, X509Certificate[] chain) throws Exception {
    // Keeps the stored private key and its password and only replaces the chain. chain[0] must be
    // the leaf: checkMatchingKeyPair rejects a chain whose leaf does not match the stored key
    // before the keystore is touched. An empty array fails at chain[0].
    final String keyPassKey = KEYPASS_KEY + "." + alias;
    final String pass = getProperty(keyPassKey, "");
    final PrivateKey privKey = (PrivateKey)keyStore.getKey(alias, pass.toCharArray());
    CertTools.checkMatchingKeyPair(chain[0].getPublicKey(), privKey); // will throw if not matching
    keyStore.setKeyEntry(alias, privKey, pass.toCharArray(), chain);
    save();
  }

  /** {@inheritDoc} */
  @Override
  public X509Certificate[] getX509CertificateChain(String alias) throws Exception {
    // May re-sign or regenerate the alias before the chain is read.
    checkCertificate(alias); //sets pvk
    return getX509CertificateChainImpl(alias);
  }

  /** {@inheritDoc} */
  @Override
  public PKCS10CertificationRequest getCertificateSigningRequest(String alias) throws Exception {
    // The CSR is built from whatever certificate and key remain after the check.
    checkCertificate(alias); //  regenerate
    return getCertificateSigningRequestImpl(alias);
  }

  /** {@inheritDoc} */
  @Override
  public X509Certificate[] generateNewCertificate(String alias) throws Exception {
    // Always replaces the key with a new self-signed one. checkCertificate then tries, through the
    // CA server if configured, to get it signed. It runs both inside generateNewCertificateImpl,
    // via getX509CertificateChain, and again here. The returned chain is whatever ended up stored.
    generateNewCertificateImpl(alias);
    checkCertificate(alias);
    return getX509CertificateChainImpl(alias);
  }

  @Override
  protected void load() throws Exception {
    // The store password is read with getProperty only after super.load() has run.
    super.load();
    keyStore = KeyStore.getInstance("JKS");

    // With no keystore file, an empty JKS is initialised, given a random store password, and
    // written at once. save() stores the password property and the file together, so later loads
    // can open it.
    if (!Files.exists(getKeyStorePath())) {
      keyStore.load(null, null);
      final String pass = CertTools.createRandomPassword();
      setProperty(STOREPASS_KEY, pass);
      save();
    } else {
      try (InputStream in = Files.newInputStream(getKeyStorePath())) {
        keyStore.load(in, getProperty(STOREPASS_KEY, "").toCharArray());
      } catch (IOException ioe) {
        // For a JKS, KeyStore.load reports a wrong store password as an IOException caused by
        // UnrecoverableKeyException. That cause is logged and rethrown directly; other I/O errors
        // pass through unchanged.
        if (ioe.getCause() instanceof UnrecoverableKeyException) {
          log.error("invalid password for decrypting the keystore: " + ioe.getCause().getLocalizedMessage());
          throw (UnrecoverableKeyException)ioe.getCause();
        } else {
          throw ioe;
        }
      }
    }
  }

  @Override
  protected void save() throws Exception {
    super.save();
    // Parent directories are created first. CREATE with TRUNCATE_EXISTING overwrites the whole
    // file with the current entries and store password.
    Files.createDirectories(getKeyStorePath().getParent());
    try (OutputStream out = Files.newOutputStream(getKeyStorePath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      keyStore.store(out, getProperty(STOREPASS_KEY, "").toCharArray());
    }
  }

  /**
   * The CA server getters return null when their property is absent.
   */
  protected String getKeyserverUrlKey() {
    return getProperty(KEYSERVER_URL_KEY, null);
  }

  protected String getKeyserverUserKey() {
    return getProperty(KEYSERVER_USER_KEY, null);
  }

  protected String getKeyserverFingerprintKey() {
    return getProperty(KEYSERVER_FINGERPRINT_KEY, null);
  }

  protected String getKeyserverProfileKey() {
    return getProperty(KEYSERVER_PROFILE_KEY, null);
  }

  /**
   * Read through getRawProperty, unlike the other CA server settings.
   */
  protected String getKeyserverPassKey() {
    return getRawProperty(KEYSERVER_PASS_KEY, null);
  }


  /**
   * Verify the user can connect to the CA server (log in).  We will try to log in and retrieve
   * the CA cert.  This is a functional verification method.
   * @throws Exception - unable to connect to the CA server.
   */
  public void checkCaServer() throws Exception {
    // URL, user name, password and fingerprint must all be non-null and non-empty. A malformed URL
    // fails at new URL with MalformedURLException.
    final String url = getKeyserverUrlKey();
    if (url == null || url.isEmpty()) {
      throw new IllegalArgumentException("url for ca server not found");
    }

    final String user = getKeyserverUserKey();
    if (user == null || user.isEmpty()) {
      throw new IllegalArgumentException("username for ca server not found");
    }

    final String pass = getKeyserverPassKey();
    if (pass == null || pass.isEmpty()) {
      throw new IllegalArgumentException("password for ca server not found");
    }

    final String fp = getKeyserverFingerprintKey();
    if (fp == null || fp.isEmpty()) {
      throw new IllegalArgumentException("fingerprint for ca server not found");
    }

    // The CA profile is optional and may be passed on as null.
    final String prof = getKeyserverProfileKey();

    final Niagara4CaServerClient caclient = makeNiagara4CaServerClient(new URL(url), fp, user, pass);
    // close() logs out, also when login or fetching the CA certificate fails.
    try {
      caclient.login();
      caclient.getCaCert(prof);
    } finally {
      caclient.close();
    }
  }

  /**
   * Reads the stored chain without any certificate check and casts each entry to X509Certificate.
   * Index 0 is the leaf.
   */
  public X509Certificate[] getX509CertificateChainImpl(String alias) throws Exception {
    final Certificate[] certs = keyStore.getCertificateChain(alias);
    final X509Certificate[] x509certs = new X509Certificate[certs.length];

    for (int i = 0; i < certs.length; i++) {
      x509certs[i] = (X509Certificate)certs[i];
    }
    return x509certs;
  }

  /**
   * Builds a CSR for the key already stored, not a new one. It uses the leaf certificate's subject
   * and public key, copies all its extensions with their criticality into an extensionRequest
   * attribute, and is signed by the stored private key.
   */
  public PKCS10CertificationRequest getCertificateSigningRequestImpl(String alias) throws Exception {
    final X509Certificate[] chain = getX509CertificateChainImpl(alias);
    final X509Certificate cert = chain[0];
    final PrivateKey privateKey = getPrivateKeyImpl(alias);
    final ExtensionsGenerator extensions = new ExtensionsGenerator();
    final JcaPKCS10CertificationRequest csr;

    final Set<String> critSet = cert.getCriticalExtensionOIDs();
    if ((critSet != null) && !critSet.isEmpty()) {
      for (String oid: critSet) {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the octets are
        // unwrapped before being re-added.
        byte[] value  = cert.getExtensionValue(oid);
        ASN1InputStream is = new ASN1InputStream(value);
        DEROctetString oct = (DEROctetString)(is.readObject());
        extensions.addExtension(new ASN1ObjectIdentifier(oid), true, ASN1Primitive.fromByteArray(oct.getOctets()));
        try {
          is.close();
        } catch (Exception e) { }
      }
    }

    final Set<String> nonCritSet = cert.getNonCriticalExtensionOIDs();
    if ((nonCritSet != null) && !nonCritSet.isEmpty()) {
      for (String oid: nonCritSet) {
        byte[] value  = cert.getExtensionValue(oid);
        ASN1InputStream is = new ASN1InputStream(value);
        DEROctetString oct = (DEROctetString)(is.readObject());
        extensions.addExtension(new ASN1ObjectIdentifier(oid), false, ASN1Primitive.fromByteArray(oct.getOctets()));
        try {
          is.close();
        } catch (Exception e) { }
      }
    }

    final SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
    final PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(
      X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), keyInfo
    );

    csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
    // The signature algorithm follows the key's algorithm; for example, an "RSA" key is signed
    // with SHA256withRSA.
    final ContentSigner sigGen = makeContentSigner(privateKey.getAlgorithm(), privateKey);
    csr = new JcaPKCS10CertificationRequest(csrBuilder.build(sigGen));
    return csr;
  }

  private X509Certificate[] generateNewCertificateImpl(String alias) throws Exception {
    generatePrivateKeyImpl(alias); // generates the private key and a self-signed cert
    // The chain is read through getX509CertificateChain, so checkCertificate runs on the new
    // self-signed certificate.
    return getX509CertificateChain(alias);
  }


  /**
   * A wrong key password is logged and rethrown. A missing key is generated with a self-signed
   * certificate, which then counts as self-signed below and triggers a CA signing attempt.
   */
  protected void checkCertificate(String alias) throws Exception {
    final String keyPassKey = KEYPASS_KEY + "." + alias;
    final String keyPassPass = getProperty(keyPassKey, "");
    final PrivateKey privKey;

    try {
      privKey = (PrivateKey)keyStore.getKey(alias, keyPassPass.toCharArray());
    } catch (UnrecoverableKeyException uke) {
      log.error("invalid password for key '" + alias + "'");
      throw uke;
    }
    if (privKey == null) {
      generatePrivateKeyImpl(alias);
    }

    final X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);

    final boolean isSelfSigned = CertTools.isSelfSigned(cert);
    /* Check to see if we're in the expire window */
    final Date notAfter = cert.getNotAfter();
    final Date now = new Date();
    // Whole days to expiry, truncated toward zero. notAfter 10.5 days ahead gives 10, which is in
    // the window for a refresh of 30. An expired certificate gives a negative count and is always
    // in the window.
    int daysRemaining = (int)(((notAfter.getTime() - now.getTime()) / 24 / 60 / 60 / 1000));
    final boolean inExpirationWindow = daysRemaining < getRefresh();

    // Any non-null URL property triggers a signing attempt. On success the CA chain is stored and
    // the method returns.
    if (isSelfSigned || inExpirationWindow) {
      final String url = getKeyserverUrlKey();
      if (Objects.nonNull(url)) {
        /* Try signing the cert */
        if (isSelfSigned) {
          log.lifecycle("\"" + alias + "\" is self signed, attempting to sign at " + url.toString());
        } else if (inExpirationWindow) {
          log.lifecycle("\"" + alias + "\" is in the expiration window, attempting to re-sign at " + url.toString());
        }
        final String user = getKeyserverUserKey();
        final String pass = getKeyserverPassKey();
        final String fp = getKeyserverFingerprintKey();
        final String prof = getKeyserverProfileKey();
        // Built outside the try, so a failure to build the CSR propagates instead of being logged
        // and ignored.
        final PKCS10CertificationRequest csr = getCertificateSigningRequestImpl(alias);
        try {
          final Niagara4CaServerClient caclient = makeNiagara4CaServerClient(new URL(url), fp, user, pass);
          try {
            caclient.login();
            final X509Certificate[] certChain = caclient.signCsr(prof, csr);
            setX509CertificateChain(alias, certChain);
            log.lifecycle("signed certificate \"" + alias + "\" at " + url.toString());
            return;
          } finally {
            if (caclient != null) {
              caclient.close();
            }
          }
        } catch (Exception ignore) {
          log.error("unable to sign \"" + alias + "\" at " + url.toString() + ", continuing with current certificate.");
        }
      } /* if (ca server defined) */

      // Only a certificate near expiry is replaced with a new self-signed key. A self-signed
      // certificate outside the window is kept as it is.
      if (inExpirationWindow) {
        /* Generate a new key pair and certificate (self-signed) */
        generatePrivateKeyImpl(alias);
      }
    } /* if (isSelfSigned || inExpirationWindow) */
  }

  /**
   * Create a Niagara4CaServerClient for a Niagara profile's ca server properties.
   * @param baseUrl base url of the ca server
   * @param fingerprint fingerprint expected by the NiagaraProfile
   * @param userName username to authenticate
   * @param passphrase password to authenticate
   * @return a Niagara4CaServerClient to verify, login, sign, etc with a Niagara CA Server.
   */
  private Niagara4CaServerClient makeNiagara4CaServerClient(URL baseUrl,
                                                            String fingerprint,
                                                            String userName,
                                                            String passphrase) {
    return new Niagara4BasicCaServerClient(baseUrl, fingerprint, userName, passphrase);
  }


  /**
   * Without a store path property, the profile's file name has ".xml" split off and ".jks" added,
   * in the same directory. For example, "/p/dev.xml" becomes "/p/dev.jks".
   */
  protected Path getKeyStorePath() {
    final String pathStr = getProperty(KEYSTORE_PATH_KEY, "");
    if (pathStr.isEmpty()) {
      final Path parent = profile.getParent();
      final String name = profile.getFileName().toString();
      final String[] base = name.split("\\.xml");
      return parent.resolve(base[0] + ".jks");
    }
    return Paths.get(pathStr);
  }

  /**
   * Returns null when no standard TSA property is set.
   */
  protected URL getStandardTsa() throws MalformedURLException {
    final String tsa = getProperty(STANDARD_TSA_KEY, null);
    if (Objects.nonNull(tsa)) {
      return new URL(tsa);
    }
    return null;
  }

  /**
   * Falls back to the standard TSA, so this can also be null.
   */
  protected URL getWindowsTsa() throws MalformedURLException {
    final String tsa = getProperty(WINDOWS_TSA_KEY, null);
    if (Objects.isNull(tsa)) {
      return getStandardTsa();
    }
    return new URL(tsa);
  }

  /**
   * validity must exceed refresh. Otherwise a newly made certificate would already have fewer
   * remaining days than refresh and would count as expiring at once.
   */
  protected PrivateKey generatePrivateKeyImpl(String alias) throws Exception {
    // Always generate a new private key
    if (getValidity() <= getRefresh()) {
      throw new IllegalArgumentException("the validity period must be greater than the refresh period");
    }

    log.lifecycle("generating new private key for \"" + alias + "\"");

    final String keyAlg = getKeyAlg();

    final KeyPairGenerator kpGen = KeyPairGenerator.getInstance(keyAlg);
    final SecureRandom random = new SecureRandom();
    kpGen.initialize(getKeySize(), random);
    final KeyPair pair = kpGen.generateKeyPair();
    final SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());

    // notBefore is now and notAfter is getValidity() calendar days later; for example, 365 gives
    // one year less any daylight-saving shift.
    final Calendar cal = Calendar.getInstance();
    final Date notBefore = cal.getTime();
    cal.add(Calendar.DATE, getValidity());
    final Date notAfter = cal.getTime();
    String dn = getDname(alias);

    // Subject and issuer are the same DN, which makes the certificate self-signed.
    X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
      new X500Name(dn),
      CertTools.generateSerialNo(),
      notBefore,
      notAfter,
      new X500Name(dn),
      keyInfo
    );

    // The subject key identifier is non-critical. Extended key usage is critical and limited to
    // code signing.
    certBuilder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()));

    certBuilder.addExtension(Extension.extendedKeyUsage, true,  new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));

    // Any algorithm but RSA, DSA and EC throws here, before the keystore is modified.
    final ContentSigner sigGen = makeContentSigner(keyAlg, pair.getPrivate());

    final X509CertificateHolder holder = certBuilder.build(sigGen);
    final X509Certificate cert = new JcaX509CertificateConverter().
      setProvider(new BouncyCastleFipsProvider()).
      getCertificate(holder);

    // The entry holds a one-certificate chain and replaces any earlier entry for the alias. Its
    // new random password is stored under KEYPASS_KEY plus "." plus the alias, for example
    // "niagara.signing.keypass.dev". save() persists both so the key stays readable.
    final KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert});
    final String pass = CertTools.createRandomPassword();
    keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(pass.toCharArray()));
    final String aliasKey = KEYPASS_KEY + "." + alias;
    setProperty(aliasKey, pass);
    save();
    return pair.getPrivate();
  }

  /**
   * Runs the expiry and re-signing check before the key is read.
   */
  protected PrivateKey getPrivateKey(String alias) throws Exception {
    checkCertificate(alias);
    return getPrivateKeyImpl(alias);
  }
  /**
   * Must always check the certificate before using this to ensure that
   * the certificate has not expired or needs re-signing.
   */
  private PrivateKey getPrivateKeyImpl(String alias) throws Exception {
    final String keyPassKey = KEYPASS_KEY + "." + alias;
    final String pass = getProperty(keyPassKey, "");
    // KeyStore.getKey returns null for an alias that is not in the store.
    return (PrivateKey)keyStore.getKey(alias, pass.toCharArray());
  }

  /**
   * The signer for a key of the given algorithm. Only RSA, DSA and EC are accepted.
   */
  private static ContentSigner makeContentSigner(String keyAlg, PrivateKey key) throws Exception {
    if (keyAlg.equals("RSA")) {
      return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    } else if (keyAlg.equals("DSA")) {
      return new JcaContentSignerBuilder("SHA1withDSA").build(key);
    } else if (keyAlg.equals("EC")) {
      return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    } else {
      throw new IllegalArgumentException("selected key algorithm is invalid: " + keyAlg);
    }
  }

  /**
   * Set by load(); null until then.
   */
  protected KeyStore keyStore = null;
  /**
   * Profile property names. Per-alias key passwords are stored under KEYPASS_KEY followed by "."
   * and the alias.
   */
  public final static String KEYSTORE_PATH_KEY                 = "niagara.signing.storepath";
  public final static String STOREPASS_KEY                     = "niagara.signing.storepass";
  public final static String KEYPASS_KEY                       = "niagara.signing.keypass";
  public final static String STANDARD_TSA_KEY                  = "niagara.signing.standardtsa";
  public final static String WINDOWS_TSA_KEY                   = "niagara.signing.windowstsa";
  public final static String KEYSERVER_URL_KEY                 = "niagara.signing.caserver.url";
  public final static String KEYSERVER_PASS_KEY                = "niagara.signing.caserver.pass";
  public final static String KEYSERVER_USER_KEY                = "niagara.signing.caserver.user";
  public final static String KEYSERVER_FINGERPRINT_KEY         = "niagara.signing.caserver.fingerprint";
  public final static String KEYSERVER_PROFILE_KEY             = "niagara.signing.caserver.profile";

}
