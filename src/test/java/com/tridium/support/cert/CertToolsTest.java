/*
 * Exercises the CertTools helpers and the text rendering of NX509Extension. The first test checks
 * key pair matching, random passwords, serial numbers and self-signed detection. For that last
 * check, a CaServer on loopback issues a leaf certificate and provides its own CA certificate. The
 * second test builds key usage, basic constraints and subject directory attribute extensions with
 * Bouncy Castle, and compares their readable text.
 */
package com.tridium.support.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.crypto.core.cert.NX509Extension;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.Test;
import peers.signing.CaServer;

class CertToolsTest
{
  @Test
  void keyPairsPasswordsSerialsAndSelfSigned() throws Exception
  {
    KeyPair a = CaServer.newKeyPair();
    KeyPair b = CaServer.newKeyPair();
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    ec.initialize(256);
    // A public and private key from the same pair must pass without throwing.
    CertTools.checkMatchingKeyPair(a.getPublic(), a.getPrivate());
    // Keys taken from two different pairs must be refused with a SecurityException.
    assertThrows(SecurityException.class, () -> CertTools.checkMatchingKeyPair(a.getPublic(), b.getPrivate()));
    // A private key of a different algorithm, here a 256-bit EC key, must also be refused.
    assertThrows(SecurityException.class, () -> CertTools.checkMatchingKeyPair(a.getPublic(), ec.generateKeyPair().getPrivate()));

    String password = CertTools.createRandomPassword();
    // Passwords must be 1 to 20 characters, drawn only from 0-9 and a-v, which is 32 symbols.
    assertTrue(password.matches("[0-9a-v]{1,20}"), password);
    // Two calls must differ. Because the values are random, a collision would fail the test,
    // though only with a small chance.
    assertNotEquals(password, CertTools.createRandomPassword());

    BigInteger serial = CertTools.generateSerialNo();
    // The serial must be positive and fit in 64 bits. It is printed in hex if the check fails.
    assertTrue(serial.signum() > 0 && serial.bitLength() <= 64, serial.toString(16));

    // Port 0 lets the system pick a free loopback port, and try-with-resources closes the server
    // at the end.
    try (CaServer ca = new CaServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "p", "u", "p"))
    {
      // Issues a certificate for subject CN=leaf on key pair a. It is signed by the CA, so it is
      // not self-signed.
      X509Certificate leaf = ca.issue(new X500Name("CN=leaf"), SubjectPublicKeyInfo.getInstance(a.getPublic().getEncoded()), null);
      assertTrue(CertTools.isSelfSigned(ca.getCaCert()));
      assertFalse(CertTools.isSelfSigned(leaf));
    }
  }

  @Test
  void extensionText() throws Exception
  {
    NX509Extension usage = new NX509Extension(new Extension(Extension.keyUsage, true,
      new DEROctetString(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))));
    // Both key usage bits are rendered as names joined by ", " into one string, not one string per
    // bit.
    assertArrayEquals(new String[] { "digitalSignature, keyEncipherment" }, usage.getExtensionText());
    // The identifier is the readable name of the extension, not its OID.
    assertEquals("Key Usage", usage.getIdentifier());

    // The form certificates hand out: the value wrapped in an OCTET STRING.
    byte[] octets = new DEROctetString(new BasicConstraints(2).getEncoded()).getEncoded();
    // The raw-bytes constructor accepts the value wrapped in an octet string, and the CA text is
    // followed by the path length, 2.
    assertArrayEquals(new String[] { NX509Extension.BASIC_CONSTRAINTS_CA + "2" },
      new NX509Extension(Extension.basicConstraints, true, octets).getExtensionText());
    // A non-CA constraint renders as the NO_CA text alone, with no path length.
    assertArrayEquals(new String[] { NX509Extension.BASIC_CONSTRAINTS_NO_CA },
      new NX509Extension(new Extension(Extension.basicConstraints, false, new DEROctetString(new BasicConstraints(false)))).getExtensionText());

    Vector<Attribute> attributes = new Vector<>();
    attributes.add(new Attribute(BCStyle.O, new DERSet(new DERPrintableString("Example"))));
    List<String> text = Arrays.asList(new NX509Extension(new Extension(Extension.subjectDirectoryAttributes, false,
      new DEROctetString(new SubjectDirectoryAttributes(attributes)))).getExtensionText());
    // The attribute's string value must appear somewhere among the rendered lines.
    assertTrue(text.contains("Example"), text.toString());
  }
}
