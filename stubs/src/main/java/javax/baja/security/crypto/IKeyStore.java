// Stand-in for the host framework: a key store of the station.
package javax.baja.security.crypto;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface IKeyStore
{
  KeyStore getKeyStore();

  /** Writes the store out. */
  void save() throws Exception;

  /** The first certificate of the alias, or null. */
  default X509Certificate getCertificate(String alias) throws KeyStoreException
  {
    return (X509Certificate)getKeyStore().getCertificate(alias);
  }

  default boolean isKeyEntry(String alias) throws KeyStoreException
  {
    return getKeyStore().isKeyEntry(alias);
  }

  /** Puts a key with its chain under the alias. The store keeps its entries under its own password. */
  void setKeyEntry(String alias, PrivateKey key, char[] password, X509Certificate[] chain) throws KeyStoreException;
}
