package com.tridium.support.cert;

import com.tridium.support.util.TextUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.zip.Adler32;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStrictStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Utilities for supporting X.509 certificates
 */
public class CertTools
{
  /**
   * ASCII only, so getBytes yields the same bytes under any platform charset.
   */
  private static final String KEY_PAIR_TEST = "ABCDEFGHIJKL1234567890";

  /**
   * Assemble an X.509 certificate distinguished name (DN)
   *
   * @param cn is the common name field.
   * @param ou is the organizational unit (also known as Organizational Unit) field.
   * @param o is the organization (also known as Organizational Name) field.
   * @param l is the locality (also known as City) field.
   * @param st is the state (also known as Province) field.
   * @param c is the country field.  This must be a 2 character string.
   *
   * @return a string expression of the DN
   */
  public static String assembleDname(String cn, String ou, String o, String l, String st, String c)
  {
    // RDNs are added in the order CN, OU, O, L, ST, C. Null or empty fields are skipped. Trimming
    // happens after the emptiness check, so a whitespace-only field still adds an RDN.
    X500NameBuilder builder = new X500NameBuilder(BCStrictStyle.INSTANCE);
    if( !Objects.isNull(cn) && !cn.isEmpty())
      builder.addRDN(BCStyle.CN, cn.trim());
    if( !Objects.isNull(ou) && !ou.isEmpty())
      builder.addRDN(BCStyle.OU, ou.trim());
    if( !Objects.isNull(o) && !o.isEmpty())
      builder.addRDN(BCStyle.O, o.trim());
    if( !Objects.isNull(l) && !l.isEmpty())
      builder.addRDN(BCStyle.L, l.trim());
    if( !Objects.isNull(st) && !st.isEmpty())
      builder.addRDN(BCStyle.ST, st.trim());
    if( !Objects.isNull(c) && !c.isEmpty())
      builder.addRDN(BCStyle.C, c.trim());

    return builder.build().toString();
  }

  /**
   * Clean a Distinguished Name (i.e. DN) to match the internal 
   * Bouncy Castle ordering used by its APIs.
   */
  public static String cleanDname(String srcDname)
  {
    // Rewrites the DN in Bouncy Castle's strict style. Malformed input throws
    // IllegalArgumentException.
    return new X500Name(BCStrictStyle.INSTANCE, srcDname).toString();
  }

  /**
   * Returns true if the JCE permits AES keys longer than 128 bits.
   */
  public static boolean hasUnrestrictedPolicyFiles()
  {
    try 
    { 
      // An unlimited policy reports Integer.MAX_VALUE; a limited one reports 128.
      int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
      return (maxKeyLen > 128);
    }
    catch (NoSuchAlgorithmException e)
    {
      System.err.println("ERROR: Unable to assess unrestricted policy files");
      return false;
    }
  }

  // Certificate Management

  /**
   * Check to see if the specified key pair (a public key and private key)
   * match. The method has the side effect of throwing an exception if the
   * algorithm is not supported.  This means an asymmetric key algorithm (RSA, DSA
   * or EC) must be used for the keypair.
   *
   * <p> The method signs the test string defined in the KEY_PAIR_TEST constant with
   * the private key and verifies the signature with the public key.
   *
   * @param publicKey is the public key from a keypair
   * @param privateKey is the private key from a keypair
   */
  public static void checkMatchingKeyPair(PublicKey publicKey, PrivateKey privateKey)
      throws Exception
  {
    String alg = publicKey.getAlgorithm();
    // Mismatched algorithm families fail here, before any Signature is created.
    if (!privateKey.getAlgorithm().equals(alg))
      throw new SecurityException("keypair doesn't match");

    Signature sig;
    Signature ver;

    if (alg.equals("RSA"))
    {
      // NONEwith variants sign the raw bytes without hashing. The short test string keeps the
      // input small.
      sig = Signature.getInstance("NONEwithRSA");
      ver = Signature.getInstance("NONEwithRSA");
    }
    else if (alg.equals("DSA"))
    {
      sig = Signature.getInstance("NONEwithDSA");
      ver = Signature.getInstance("NONEwithDSA");
    }
    else if (alg.equals("EC"))
    {
      sig = Signature.getInstance("NONEwithECDSA");
      ver = Signature.getInstance("NONEwithECDSA");
    }
    else
      throw new IllegalArgumentException("unsupported algorithm: " + alg);

    sig.initSign(privateKey);
    ver.initVerify(publicKey);

    sig.update(CertTools.KEY_PAIR_TEST.getBytes());
    ver.update(CertTools.KEY_PAIR_TEST.getBytes());

    // Fails if the private key's signature does not verify under the public key.
    if (!ver.verify(sig.sign()))
      throw new SecurityException("keypair doesn't match");
  }

  public static BigInteger generateSerialNo() throws Exception
  {
    // 32 random bytes feed the Adler32 checksum.
    byte[] seed = new byte[32];
    new SecureRandom().nextBytes(seed);
    return CertTools.generateSerialNo(seed);
  }

/**
 *
 * Generate a serial number suitable for use in X.509 certificates,
 * derived from the "seed" value.
 *
 * The seed is used to get a hash (using Adler32). The hash value is appended
 * with 32-bits from a SecuredRandom() generator. Then, the 12 octets (bytes)
 * are converted to a positive big number.
 *
 * @param seed the bytes hashed into the first eight octets
 * @return A positive BigInteger.
 * @throws Exception
 */
  public static BigInteger generateSerialNo(byte[] seed)
      throws Exception
  {
    // Hash the seed with Adler32
    Adler32 hash = new Adler32();
    hash.update(seed);

    ByteBuffer sn = ByteBuffer.allocate(12);
    // The Adler32 value fits in 32 bits, so bytes 0-3 are always zero and bytes 4-7 hold the
    // checksum. The result is therefore at most 64 bits.
    sn.putLong(hash.getValue());
    SecureRandom random = new SecureRandom();
    // Bytes 8-11 are random. For example, checksum 0x12345678 and random 0x9ABCDEF0 give
    // 0x123456789ABCDEF0.
    sn.putInt(random.nextInt());

    // The zero leading byte means the sign bit is never set.
    return new BigInteger(sn.array()).abs();
  }

  public static String createRandomPassword()
  {
    SecureRandom random = new SecureRandom();
    // 96 random bits in base 32 give at most 20 characters, fewer when leading bits are zero.
    return new BigInteger(96, random).toString(32);
  }

  /**
  * Returns the colon-separated hex fingerprint of the certificate using the
  * given digest algorithm, or null if it cannot be computed.
  */
  public static String getFingerprint(X509Certificate cert, String alg)
  {
    byte[] fingerprint;
    try
    {
      MessageDigest md = MessageDigest.getInstance(alg);
      // The digest covers the DER encoding. An unknown algorithm or an encoding failure returns
      // null.
      fingerprint = md.digest(cert.getEncoded());
    }
    catch (Exception e)
    {
      return null;
    }
    // Each byte becomes two hex digits, joined with colons.
    return TextUtil.bytesToHex(fingerprint, ":");
  }

  /**
  * Returns the SHA1 fingerprint of the certificate.
  */
  public static String getSha1Fingerprint(X509Certificate cert)
  {
    return getFingerprint(cert, "SHA1");
  }

  /**
  * Returns true if the certificate is self-signed
  */
  public static boolean isSelfSigned(X509Certificate cert)
  {
    try
    {
      // Try to verify certificate signature with its own public key
      PublicKey key = cert.getPublicKey();
      // Any exception, including an unsupported signature algorithm, is reported as not
      // self-signed.
      cert.verify(key);
      return true;
    }
    catch (Exception ex)
    {
    }
    return false;
  }
}
