package com.tridium.support.signing;

import java.nio.file.Path;
import java.security.PublicKey;

/**
 * Verifies the signature of a file with the signer's public key.
 */
public abstract class FileVerifier
{
  public FileVerifier(PublicKey publicKey)
  {
    this.publicKey = publicKey;
  }

  /**
   * Verifies src against the signature kept where its signer puts it by default.
   * @throws SecurityException when the signature is invalid or cannot be read
   */
  public abstract void verifyFile(Path src);

  /**
   * Verifies src against the signature in sigFile.
   * @throws SecurityException when the signature is invalid or cannot be read
   */
  public abstract void verifyFile(Path src, Path sigFile);

  protected PublicKey publicKey;
}
