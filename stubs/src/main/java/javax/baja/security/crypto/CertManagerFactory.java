// Stand-in for the host framework: the station's certificate manager, over the key store and the
// user trust store that com.tridium.crypto.core.io.CoreCryptoManager keeps under the station home.
package javax.baja.security.crypto;

import com.tridium.crypto.core.io.CoreCryptoManager;

public final class CertManagerFactory
{
  private static final CertManagerFactory INSTANCE = new CertManagerFactory();

  public static CertManagerFactory getInstance() { return INSTANCE; }

  private CertManagerFactory() {}

  public IKeyStore getKeyStore() { return CoreCryptoManager.get().getKeyStore(); }

  public ITrustStore getUserTrustStore() { return CoreCryptoManager.get().getUserTrustStore(); }
}
