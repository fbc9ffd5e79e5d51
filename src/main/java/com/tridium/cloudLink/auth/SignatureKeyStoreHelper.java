package com.tridium.cloudLink.auth;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.nre.security.SecurityInitializer;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.crypto.IKeyStore;

/**
 * A key pair kept in the station's user key store under an alias. The first helper made for an
 * alias creates the key pair and stores it with a self-signed certificate of the subject; later
 * ones use the stored pair.
 */
public class SignatureKeyStoreHelper implements IKeyStoreHelper
{
  public SignatureKeyStoreHelper(IKeyStore keyStore, String alias, String subject,
                                 Supplier<KeyPairGenerator> keyPairGenSupplier,
                                 Supplier<Signature> signatureSupplier)
    throws Exception
  {
    this.keyStore = keyStore;
    this.alias = alias;
    this.signatureSupplier = signatureSupplier;
    if (!keyStore.isKeyEntry(alias))
    {
      KeyPair keyPair = keyPairGenSupplier.get().generateKeyPair();
      String dn = "CN=" + subject;
      Calendar cal = Calendar.getInstance();
      Date notBefore = cal.getTime();
      cal.add(Calendar.YEAR, CERT_VALIDITY_YEARS);
      NX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, new NCertificateParameters(alias, dn, dn,
        notBefore, cal.getTime(), 0, KeyPurpose.CLIENT_CERT, null, null, null));
      keyStore.setKeyEntry(alias, keyPair.getPrivate(), new char[0], new X509Certificate[] { cert.getCertificate(0).getCertificate() });
      keyStore.save();
    }
    // The key store protects its entries with the key ring's key store key, as hex characters.
    char[] password = SecurityUtil.toHexChars(SecurityInitializer.getInstance().getSecurityInfoProvider()
      .getKeyRing().getKey("com.tridium.crypto.io.CoreKeyStore"));
    privateKey = (PrivateKey)keyStore.getKeyStore().getKey(alias, password);
    publicKey = keyStore.getCertificate(alias).getPublicKey();
  }

  /**
   * A helper of a key pair held elsewhere, which has no entry here to delete.
   */
  protected SignatureKeyStoreHelper(PrivateKey privateKey, PublicKey publicKey, Supplier<Signature> signatureSupplier)
  {
    this.keyStore = null;
    this.alias = null;
    this.signatureSupplier = signatureSupplier;
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  @Override
  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  @Override
  public byte[] sign(byte[] data) throws GeneralSecurityException
  {
    Signature signature = signatureSupplier.get();
    signature.initSign(privateKey);
    signature.update(data);
    return signature.sign();
  }

  @Override
  public void deleteKeyEntry() throws Exception
  {
    keyStore.getKeyStore().deleteEntry(alias);
    keyStore.save();
  }

  private static final int CERT_VALIDITY_YEARS = 20;

  private final IKeyStore keyStore;
  private final String alias;
  private final Supplier<Signature> signatureSupplier;
  private final PrivateKey privateKey;
  private final PublicKey publicKey;
}
