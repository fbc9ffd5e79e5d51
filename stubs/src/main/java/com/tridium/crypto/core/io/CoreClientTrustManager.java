// Stand-in for the host framework: a client's trust manager over the station's system and user
// trust stores (PKIX).
package com.tridium.crypto.core.io;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.function.Supplier;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

public final class CoreClientTrustManager
  implements X509TrustManager
{
  private CoreClientTrustManager(X509TrustManager pkix) { this.pkix = pkix; }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { pkix.checkClientTrusted(chain, authType); }
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { pkix.checkServerTrusted(chain, authType); }
  public X509Certificate[] getAcceptedIssuers() { return pkix.getAcceptedIssuers(); }

  private final X509TrustManager pkix;

  /**
   * The context supplier is never called here, so the caller's context has no effect on what is
   * trusted. Only the first certificate of each system or user store entry becomes a PKIX anchor.
   */
  public static CoreClientTrustManager make(CoreCryptoManager manager, Supplier<?> context)
  {
    try
    {
      KeyStore anchors = KeyStore.getInstance("PKCS12");
      anchors.load(null, null);
      int i = 0;
      for (ICoreTrustStore store : new ICoreTrustStore[] { manager.getSystemTrustStore(), manager.getUserTrustStore() })
      {
        for (NX509CertificateEntry e : Collections.list(store.getCertificates()))
        {
          anchors.setCertificateEntry("anchor" + i++, e.getCertificate(0).getCertificate());
        }
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
      factory.init(anchors);
      for (TrustManager tm : factory.getTrustManagers())
      {
        if (tm instanceof X509TrustManager x) return new CoreClientTrustManager(x);
      }
      throw new IllegalStateException("No X.509 trust manager");
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot make the trust manager", e);
    }
  }
}
