// Stand-in for the host framework: a trust or key store entry: its alias and certificate chain.
package com.tridium.crypto.core.cert;

public class NX509CertificateEntry
{
  public NX509CertificateEntry(String alias, NX509Certificate[] chain)
  {
    this.alias = alias;
    this.chain = chain;
  }

  public String getAlias() { return alias; }
  public NX509Certificate getCertificate(int index) { return chain[index]; }

  private final String alias;
  private final NX509Certificate[] chain;
}
