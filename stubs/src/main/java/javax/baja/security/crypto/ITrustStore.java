// Stand-in for the host framework: a store of certificates the station trusts.
package javax.baja.security.crypto;

import java.security.cert.X509Certificate;

public interface ITrustStore
{
  void setCertificateEntry(String alias, X509Certificate certificate) throws Exception;

  /** Writes the store out. */
  void save() throws Exception;
}
