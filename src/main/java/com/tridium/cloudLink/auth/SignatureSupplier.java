package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.function.Supplier;

/**
 * Supplies a new Signature of the given algorithm on every call, bound to the crypto provider
 * from SecurityInitializer.
 */
public class SignatureSupplier implements Supplier<Signature>
{
  public SignatureSupplier(String algorithm)
  {
    this.algorithm = algorithm;
  }

  @Override
  public Signature get()
  {
    try
    {
      return Signature.getInstance(algorithm, SecurityInitializer.getInstance().getCryptoProvider().getProvider());
    }
    catch (NoSuchAlgorithmException e)
    {
      // Supplier.get cannot declare checked exceptions.
      throw new RuntimeException(e);
    }
  }

  private final String algorithm;
}
