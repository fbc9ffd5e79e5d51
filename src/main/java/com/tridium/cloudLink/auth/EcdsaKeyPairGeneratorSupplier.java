/*
 * Builds a new EC key pair generator for the P-256 curve, bound to the crypto provider that
 * SecurityInitializer exposes. get runs the steps in a fixed order: look up the provider, create
 * the generator, build the curve spec, choose a random source, then initialize. Each step goes
 * through a protected hook, so a subclass can replace any single step.
 */
package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Supplier;

public class EcdsaKeyPairGeneratorSupplier implements Supplier<KeyPairGenerator>
{
  public static final String EC_KEY_PAIR_ALGORITHM = "EC";

  protected static final String ECDSA_CURVE_SPEC = "P-256";

  @Override
  public KeyPairGenerator get()
  {
    try
    {
      Provider provider = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
      KeyPairGenerator keyPairGen = makeKeyPairGenerator(EC_KEY_PAIR_ALGORITHM, provider);
      ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(ECDSA_CURVE_SPEC);
      initializeKeyPairGenerator(keyPairGen, ecGenParameterSpec, makeSecureRandom());
      return keyPairGen;
    }
    catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e)
    {
      // Supplier.get cannot declare checked exceptions, so both lookup failures reach callers as a
      // RuntimeException whose cause is the original exception.
      throw new RuntimeException(e);
    }
  }

  protected KeyPairGenerator makeKeyPairGenerator(final String algorithm, final Provider provider) throws NoSuchAlgorithmException
  {
    return KeyPairGenerator.getInstance(algorithm, provider);
  }

  protected void initializeKeyPairGenerator(KeyPairGenerator kpGen, ECGenParameterSpec spec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException
  {
    kpGen.initialize(spec, secureRandom);
  }

  /**
   * Prefers SecureRandom.getInstanceStrong. If that throws NoSuchAlgorithmException, the default
   * SecureRandom is used instead, so get does not fail for that reason.
   */
  protected SecureRandom makeSecureRandom()
  {
    SecureRandom secureRandom;
    try
    {
      secureRandom = getStrongSecureRandom();
    }
    catch (final NoSuchAlgorithmException e)
    {
      // Fall back to the default generator when no strong one is available
      secureRandom = new SecureRandom();
    }

    return secureRandom;
  }

  protected SecureRandom getStrongSecureRandom() throws NoSuchAlgorithmException
  {
    return SecureRandom.getInstanceStrong();
  }
}
