// Stand-in for the host framework: a trust or key store entry: its alias, certificate chain and,
// for a key entry, the private key.
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;

public class NX509CertificateEntry
{
  public NX509CertificateEntry(String alias, NX509Certificate[] chain)
  {
    this(alias, chain, null);
  }

  public NX509CertificateEntry(String alias, NX509Certificate[] chain, PrivateKey key)
  {
    this.alias = alias;
    this.chain = chain;
    this.key = key;
  }

  /** The private key of a key entry, or null. */
  public PrivateKey getPrivateKey() { return key; }

  public String getAlias() { return alias; }
  public NX509Certificate getCertificate(int index) { return chain[index]; }

  private final String alias;
  private final NX509Certificate[] chain;
  private final PrivateKey key;
}
