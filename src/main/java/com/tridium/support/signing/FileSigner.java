package com.tridium.support.signing;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;

public abstract class FileSigner
{

  public FileSigner(PrivateKey privateKey, X509Certificate[] certChain)
  {
    this(privateKey,certChain,null);
  }

  /**
   * A null key or chain is rejected at construction. The tsa may be null, and the two-argument
   * constructor always passes null for it.
   */
  public FileSigner(PrivateKey privateKey, X509Certificate[] certChain, URL tsa)
  {
    if (Objects.isNull(privateKey))
      throw new NullPointerException("private key is null");
    if (Objects.isNull(certChain))
      throw new NullPointerException("cert chain is null");

    this.privateKey = privateKey;
    this.certChain = certChain;
    this.tsa = tsa;
  }

  // Members
  protected PrivateKey privateKey = null;
  protected X509Certificate[] certChain = null;
  protected URL tsa = null;
}
