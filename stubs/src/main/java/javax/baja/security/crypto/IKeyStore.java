// Stand-in for the host framework: a key store of the station.
package javax.baja.security.crypto;

import java.security.KeyStore;

public interface IKeyStore
{
  KeyStore getKeyStore();
}
