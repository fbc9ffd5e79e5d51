package com.tridium.gradle.plugins.signing.authn;

import com.tridium.support.cert.CertTools;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts an HTTPS server by a certificate fingerprint: the server is trusted when its
 * certificate chain holds the certificate with that fingerprint. The fingerprint is hex,
 * with or without colons, in any case: SHA-256, or SHA-1 when it has 40 digits.
 */
public class FingerprintTrustBuilder
{
  public FingerprintTrustBuilder(String fingerprint)
  {
    this.fingerprint = fingerprint == null ? "" : fingerprint.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT);
  }

  /**
   * Makes an HTTPS connection trust the server by the fingerprint alone; other connections are
   * left as they are.
   */
  public void setURLConnection(HttpURLConnection conn) throws Exception
  {
    if (conn instanceof HttpsURLConnection)
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { new FingerprintTrustManager() }, null);
      ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
      // The pinned certificate identifies the server, whatever host name it was reached by.
      ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
    }
  }

  private class FingerprintTrustManager implements X509TrustManager
  {
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      String alg = fingerprint.length() == 40 ? "SHA-1" : "SHA-256";
      for (int i = 0; i < chain.length; i++)
      {
        if (i > 0)
        {
          // Each certificate up to the pinned one must be signed by the next in the chain.
          try
          {
            chain[i - 1].verify(chain[i].getPublicKey());
          }
          catch (GeneralSecurityException e)
          {
            break;
          }
        }
        if (fingerprint.equals(CertTools.getFingerprint(chain[i], alg).replace(":", "")))
          return;
      }
      throw new CertificateException("no certificate of the server has the fingerprint " + fingerprint);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new CertificateException("clients are not trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }

  private final String fingerprint;
}
