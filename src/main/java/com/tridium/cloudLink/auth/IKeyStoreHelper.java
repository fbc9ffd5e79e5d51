package com.tridium.cloudLink.auth;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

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
}
