// Stand-in for the host framework: the station's crypto provider (bouncycastle FIPS) and security
// information.
package com.tridium.nre.security;

import java.security.Provider;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

public final class SecurityInitializer
{
  private static final SecurityInitializer INSTANCE = new SecurityInitializer();

  public static SecurityInitializer getInstance() { return INSTANCE; }

  private SecurityInitializer() {}

  public CryptoProvider getCryptoProvider() { return cryptoProvider; }

  public ISecurityInfoProvider getSecurityInfoProvider() { return securityInfoProvider; }

  public static final class CryptoProvider
  {
    public Provider getProvider() { return provider; }

    private final Provider provider = new BouncyCastleFipsProvider();
  }

  private final CryptoProvider cryptoProvider = new CryptoProvider();
  private final KeyRing keyRing = new KeyRing();
  private final ISecurityInfoProvider securityInfoProvider = () -> keyRing;
}
