package com.tridium.support.signing;

import java.net.URL;
import java.nio.file.Path;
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

  /**
   * Signs src in place. A signer that needs more to sign, such as an archive's signature name or
   * a text file's comment line, has its own form instead.
   */
  public void signFile(Path src) throws Exception
  {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not sign a file in place");
  }

  /**
   * Writes what signing src gives, the signed file or its signature, to dest.
   */
  public void signFile(Path src, Path dest) throws Exception
  {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not sign a file to another");
  }

  // Members
  protected PrivateKey privateKey = null;
  protected X509Certificate[] certChain = null;
  protected URL tsa = null;
}
