package com.tridium.cloudLink.auth;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import javax.baja.nre.security.HsmManager;

/**
 * The device key pair held in the host's hardware security module: the module's key store has
 * one key entry, whose key never leaves the module and stays with the device.
 */
public class HsmSignatureKeyStoreHelper extends SignatureKeyStoreHelper
{
  public HsmSignatureKeyStoreHelper(KeyStore hsmKeyStore, Supplier<Signature> signatureSupplier)
    throws Exception
  {
    this(hsmKeyStore, keyAlias(hsmKeyStore), signatureSupplier);
  }

  private HsmSignatureKeyStoreHelper(KeyStore hsmKeyStore, String alias, Supplier<Signature> signatureSupplier)
    throws Exception
  {
    super((PrivateKey)hsmKeyStore.getKey(alias, null), hsmKeyStore.getCertificate(alias).getPublicKey(), signatureSupplier);
  }

  /**
   * The loaded key store of the hardware security module, or empty when the host has none.
   */
  public static Optional<KeyStore> getHsmKeyStore(HsmManager hsmManager, Supplier<KeyStore> keyStoreSupplier)
    throws Exception
  {
    if (hsmManager == null || !hsmManager.isHsmPresent())
    {
      return Optional.empty();
    }
    KeyStore keyStore = keyStoreSupplier.get();
    keyStore.load(null, null);
    return Optional.of(keyStore);
  }

  /**
   * The module's key belongs to the device, so it is kept: a helper made again uses the same key.
   */
  @Override
  public void deleteKeyEntry()
  {
  }

  private static String keyAlias(KeyStore keyStore) throws KeyStoreException
  {
    for (String alias : Collections.list(keyStore.aliases()))
    {
      if (keyStore.isKeyEntry(alias))
      {
        return alias;
      }
    }
    throw new KeyStoreException("The hardware security module holds no key");
  }
}
