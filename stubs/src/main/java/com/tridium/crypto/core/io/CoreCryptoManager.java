// Stand-in for the host framework: the station's trust stores and key store, on files under the
// station home. The system trust store is the JDK's cacerts; the user trust store is the X.509
// certificates (PEM or DER) in security/userTrustStore, one file an alias; the key store is
// security/userKeyStore.p12, whose entries are protected by the key ring's
// "com.tridium.crypto.io.CoreKeyStore" key as hex. One key store is kept in memory per file.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.Sys;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

public final class CoreCryptoManager
{
  public static CoreCryptoManager get() { return get(SecurityInitializer.getInstance().getSecurityInfoProvider()); }

  public static CoreCryptoManager get(ISecurityInfoProvider provider) { return new CoreCryptoManager(provider); }

  private CoreCryptoManager(ISecurityInfoProvider provider) { this.provider = provider; }

  public ICoreTrustStore getSystemTrustStore()
  {
    return () -> entries(load(new File(System.getProperty("java.home"), "lib/security/cacerts"), null));
  }

  public UserTrustStore getUserTrustStore() { return new UserTrustStore(new File(Sys.getStationHome(), "security/userTrustStore")); }

  public IKeyStore getKeyStore()
  {
    File file = new File(Sys.getStationHome(), "security/userKeyStore.p12").getAbsoluteFile();
    // The first call for a file fixes the password of its cached store, so a later change to the
    // key ring's key does not reach that store.
    return KEY_STORES.computeIfAbsent(file, f -> new UserKeyStore(f, getKeyStorePassword()));
  }

  char[] getKeyStorePassword()
  {
    return SecurityUtil.toHexChars(provider.getKeyRing().getKey("com.tridium.crypto.io.CoreKeyStore"));
  }

  /** The trusted certificates of a folder: read from its files, written as PEM files. */
  public static final class UserTrustStore
    implements ICoreTrustStore, ITrustStore
  {
    UserTrustStore(File folder) { this.folder = folder; }

    public Enumeration<NX509CertificateEntry> getCertificates()
    {
      List<NX509CertificateEntry> list = new ArrayList<>();
      File[] files = folder.listFiles();
      if (files != null)
      {
        for (File f : files)
        {
          try (InputStream in = new FileInputStream(f))
          {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
              list.add(new NX509CertificateEntry(f.getName(), new NX509Certificate[] { new NX509Certificate((X509Certificate)c) }));
            }
          }
          catch (Exception e)
          {
            throw new IllegalStateException("Cannot read the trusted certificate " + f, e);
          }
        }
      }
      return Collections.enumeration(list);
    }

    public void setCertificateEntry(String alias, X509Certificate certificate) { pending.put(alias, certificate); }

    public void save() throws Exception
    {
      folder.mkdirs();
      for (Map.Entry<String, X509Certificate> e : pending.entrySet())
      {
        Files.writeString(new File(folder, e.getKey() + ".pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
          + Base64.getMimeEncoder().encodeToString(e.getValue().getEncoded()) + "\n-----END CERTIFICATE-----\n", StandardCharsets.US_ASCII);
      }
      pending.clear();
    }

    private final File folder;
    private final Map<String, X509Certificate> pending = new LinkedHashMap<>();
  }

  private static final class UserKeyStore
    implements IKeyStore
  {
    UserKeyStore(File file, char[] password)
    {
      this.file = file;
      this.password = password;
      store = load(file, password);
    }

    public KeyStore getKeyStore() { return store; }

    public void setKeyEntry(String alias, PrivateKey key, char[] entryPassword, X509Certificate[] chain) throws KeyStoreException
    {
      // The entryPassword argument is ignored and every key entry is protected by the store
      // password from the key ring. CryptoCoreClientSocketFactory depends on this when it reads an
      // entry back with getKeyStorePassword.
      store.setKeyEntry(alias, key, password, chain);
    }

    public synchronized void save() throws Exception
    {
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) { store.store(out, password); }
    }

    private final File file;
    private final char[] password;
    private final KeyStore store;
  }

  /** The key store in the file, or an empty one when there is no file. */
  private static KeyStore load(File file, char[] password)
  {
    try
    {
      KeyStore ks = KeyStore.getInstance(file.getName().endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType());
      if (file.exists())
      {
        try (InputStream in = new FileInputStream(file)) { ks.load(in, password); }
      }
      else
      {
        ks.load(null, null);
      }
      return ks;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read the key store " + file, e);
    }
  }

  private static Enumeration<NX509CertificateEntry> entries(KeyStore ks)
  {
    try
    {
      List<NX509CertificateEntry> list = new ArrayList<>();
      for (String alias : Collections.list(ks.aliases()))
      {
        Certificate c = ks.getCertificate(alias);
        if (c instanceof X509Certificate x)
          list.add(new NX509CertificateEntry(alias, new NX509Certificate[] { new NX509Certificate(x) }));
      }
      return Collections.enumeration(list);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read the trust store", e);
    }
  }

  private static final Map<File, IKeyStore> KEY_STORES = new ConcurrentHashMap<>();

  private final ISecurityInfoProvider provider;
}
