// Stand-in for the host framework: certificates and signing requests made with bouncycastle on the
// station's crypto provider.
package com.tridium.crypto.core.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import com.tridium.nre.security.SecurityInitializer;

public final class CertUtils
{
  private CertUtils() {}

  /** A certificate for the key pair, signed by its own key, as a key entry under the alias. */
  public static NX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, NCertificateParameters p) throws Exception
  {
    // NCertificateParameters drops the dnsNames, ipAddresses and emails it is given, so this
    // builder never adds a subject alternative name extension, whatever the caller passes.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(p.issuerDn),
      new BigInteger(64, new SecureRandom()), p.notBefore, p.notAfter, new X500Name(p.subjectDn), keyPair.getPublic());
    int usage = p.keyUsage != 0 ? p.keyUsage : KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
    if (p.purpose == KeyPurpose.CLIENT_CERT)
      builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer(keyPair.getPrivate())));
    return new NX509CertificateEntry(p.alias, new NX509Certificate[] { new NX509Certificate(cert) }, keyPair.getPrivate());
  }

  /** A request for a certificate of the entry's subject and key, signed by its private key. */
  public static NPKCS10CertificationRequest generateCSR(NX509CertificateEntry entry) throws Exception
  {
    X509Certificate cert = entry.getCertificate(0).getCertificate();
    return new NPKCS10CertificationRequest(new JcaPKCS10CertificationRequestBuilder(
      cert.getSubjectX500Principal(), cert.getPublicKey()).build(signer(entry.getPrivateKey())));
  }

  private static ContentSigner signer(PrivateKey key) throws Exception
  {
    Provider provider = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
    return new JcaContentSignerBuilder(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA")
      .setProvider(provider).build(key);
  }
}
