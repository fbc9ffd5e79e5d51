package com.tridium.azureUtils;

/**
 * A component whose secret is kept in the station's key ring rather than in its properties: it is
 * stored under a key as an entry of its type, and loaded back from there.
 */
public interface Storable
{
  /**
   * The secret to keep.
   */
  String getStoreValue();

  /**
   * The type of key ring entry the secret is kept as.
   */
  String getStoreEntryType();

  /**
   * Takes the secret back as it was loaded from the key ring.
   */
  void load(String storedValue);

  /**
   * Keeps the secret in the key ring under the key.
   */
  default void store(String storeKey) throws AzureSasException
  {
    AzureIotSasTokenUtils.storeInKeyRing(storeKey, this);
  }
}
