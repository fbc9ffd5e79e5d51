package com.tridium.cloudLink.auth;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.function.Supplier;

/**
 * Gives access to one key pair of a key store: its public key, signatures made with its private
 * key, and the removal of the entry.
 */
public interface IKeyStoreHelper
{
  PublicKey getPublicKey();

  /**
   * Signs the data with the private key.
   */
  byte[] sign(byte[] data) throws GeneralSecurityException;

  /**
   * Removes the key pair from its key store.
   */
  void deleteKeyEntry() throws Exception;

  /**
   * Signs the data with the key, by a new signature of the supplier.
   */
  static byte[] sign(Supplier<Signature> signatureSupplier, PrivateKey key, byte[] data) throws GeneralSecurityException
  {
    Signature signature = signatureSupplier.get();
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }
}
