// Stand-in for the host framework: its X.509 certificate wrapper and the key usage names.
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.stream.IntStream;

public class NX509Certificate
{
  public NX509Certificate(X509Certificate certificate) { this.certificate = certificate; }

  public X509Certificate getCertificate() { return certificate; }

  /** The certificate of a PEM text, or of its DER bytes in Base64. */
  public static NX509Certificate make(String encoded) throws CertificateException
  {
    byte[] bytes = encoded.contains("-----BEGIN") ? encoded.getBytes(StandardCharsets.US_ASCII) : java.util.Base64.getMimeDecoder().decode(encoded);
    return new NX509Certificate((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)));
  }

  private X509Certificate certificate;

  /** In the order of the key usage bits, digitalSignature (bit 0) first. */
  public static final String[] KEY_USAGE_NAMES = {
    "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
    "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

  /**
   * The indexes into KEY_USAGE_NAMES of the bits set in a key usage value as a bit string's
   * intValue gives it: bit 0 is 0x80 of the first byte, bit 8 is 0x80 of the second.
   */
  public static int[] getKeyUsageIndexes(int value)
  {
    return IntStream.range(0, KEY_USAGE_NAMES.length)
      .filter(i -> (value & (i < 8 ? 0x80 >> i : 0x8000 >> (i - 8))) != 0)
      .toArray();
  }
}
