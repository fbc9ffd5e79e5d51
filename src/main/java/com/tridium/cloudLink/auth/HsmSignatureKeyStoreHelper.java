package com.tridium.cloudLink.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import javax.baja.nre.security.HsmManager;

/**
 * The device key pair held in the host's hardware security module: the module's key store has
 * one key entry, whose key never leaves the module and stays with the device.
 */
public class HsmSignatureKeyStoreHelper implements IKeyStoreHelper
{
  public HsmSignatureKeyStoreHelper(KeyStore hsmKeyStore, Supplier<Signature> signatureSupplier)
    throws Exception
  {
    this.signatureSupplier = signatureSupplier;
    String alias = Collections.list(hsmKeyStore.aliases()).stream()
      .filter(a -> isKeyEntry(hsmKeyStore, a))
      .findFirst()
      .orElseThrow(() -> new KeyStoreException("The hardware security module holds no key"));
    privateKey = (PrivateKey)hsmKeyStore.getKey(alias, null);
    publicKey = hsmKeyStore.getCertificate(alias).getPublicKey();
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

  @Override
  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  @Override
  public byte[] sign(byte[] data) throws GeneralSecurityException
  {
    return IKeyStoreHelper.sign(signatureSupplier, privateKey, data);
  }

  /**
   * The module's key belongs to the device, so it is kept: a helper made again uses the same key.
   */
  @Override
  public void deleteKeyEntry()
  {
  }

  private static boolean isKeyEntry(KeyStore keyStore, String alias)
  {
    try
    {
      return keyStore.isKeyEntry(alias);
    }
    catch (KeyStoreException e)
    {
      return false;
    }
  }

  private final Supplier<Signature> signatureSupplier;
  private final PrivateKey privateKey;
  private final PublicKey publicKey;
}
