// Stand-in for the host framework: the station's trust stores and key store, on files under the
// station home. The system trust store is the JDK's cacerts; the user trust store is the X.509
// certificates (PEM or DER) in security/userTrustStore; the key store is security/userKeyStore.p12,
// protected by the key ring's "com.tridium.crypto.io.CoreKeyStore" key as hex.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.crypto.IKeyStore;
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

  public ICoreTrustStore getUserTrustStore()
  {
    return () ->
    {
      List<NX509CertificateEntry> list = new ArrayList<>();
      File[] files = new File(Sys.getStationHome(), "security/userTrustStore").listFiles();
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
    };
  }

  public IKeyStore getKeyStore()
  {
    char[] password = getKeyStorePassword();
    KeyStore ks = load(new File(Sys.getStationHome(), "security/userKeyStore.p12"), password);
    return () -> ks;
  }

  char[] getKeyStorePassword()
  {
    return SecurityUtil.toHexChars(provider.getKeyRing().getKey("com.tridium.crypto.io.CoreKeyStore"));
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

  private final ISecurityInfoProvider provider;
}
