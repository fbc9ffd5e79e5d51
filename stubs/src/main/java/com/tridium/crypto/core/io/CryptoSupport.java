// Stand-in for the host framework: the station's TLS policy.
package com.tridium.crypto.core.io;

public final class CryptoSupport
{
  private CryptoSupport() {}

  /** Forward-secret AEAD suites of TLS 1.2 and 1.3. */
  public static String[] getRecommendedCipherSuites()
  {
    return new String[] {
      "TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_CHACHA20_POLY1305_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256" };
  }
}
