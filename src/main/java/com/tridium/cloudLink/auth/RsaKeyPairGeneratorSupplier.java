package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.function.Supplier;

/**
 * Supplies a new RSA key pair generator on every call, bound to the crypto provider from
 * SecurityInitializer and initialized for 2048-bit keys.
 */
public class RsaKeyPairGeneratorSupplier implements Supplier<KeyPairGenerator>
{
  public static final String RSA_KEY_PAIR_ALGORITHM = "RSA";

  protected static final int RSA_KEY_SIZE = 2048;

  @Override
  public KeyPairGenerator get()
  {
    try
    {
      KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA_KEY_PAIR_ALGORITHM,
        SecurityInitializer.getInstance().getCryptoProvider().getProvider());
      keyPairGen.initialize(RSA_KEY_SIZE, new SecureRandom());
      return keyPairGen;
    }
    catch (NoSuchAlgorithmException e)
    {
      // Supplier.get cannot declare checked exceptions.
      throw new RuntimeException(e);
    }
  }
}
