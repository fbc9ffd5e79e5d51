package com.tridium.support.signing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Signature blocks shared by the signers.
 */
public final class SigningUtil
{
  private SigningUtil() {}

  /**
   * Returns a detached CMS (PKCS#7) SignedData over content, DER encoded: the signature block a
   * jar carries as META-INF/NAME.RSA, .EC or .DSA. It holds the whole chain and one signer, chain[0]
   * with key, signing a SHA-256 digest with the key's algorithm.
   *
   * @param tsa when not null, an RFC 3161 time-stamp authority: the signature value is stamped
   *            there and the token added as the signer's unsigned signatureTimeStampToken attribute.
   */
  public static byte[] generateSignature(byte[] content, URL tsa, PrivateKey key, X509Certificate[] chain)
    throws Exception
  {
    String alg = key.getAlgorithm();
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    generator.addSignerInfoGenerator(
      new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256with" + ("EC".equals(alg) ? "ECDSA" : alg)).build(key), chain[0]));
    generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
    CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), false);
    if (tsa != null)
    {
      SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
      TimeStampToken token = getTimeStamp(tsa, signer.getSignature());
      AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
        new DERSet(token.toCMSSignedData().toASN1Structure())));
      signed = CMSSignedData.replaceSigners(signed,
        new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(signer, unsigned)));
    }
    return signed.toASN1Structure().getEncoded(ASN1Encoding.DER);
  }

  /**
   * Asks the time-stamp authority for a token over the SHA-256 digest of data.
   */
  private static TimeStampToken getTimeStamp(URL tsa, byte[] data) throws Exception
  {
    TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
    requestGenerator.setCertReq(true);
    TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
      MessageDigest.getInstance("SHA-256").digest(data), new BigInteger(64, new SecureRandom()));

    HttpURLConnection conn = (HttpURLConnection) tsa.openConnection();
    try
    {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/timestamp-query");
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(request.getEncoded());
      }
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("time-stamp authority " + tsa + " answered " + conn.getResponseCode() + ' ' + conn.getResponseMessage());

      TimeStampResponse response;
      try (InputStream in = conn.getInputStream())
      {
        response = new TimeStampResponse(in);
      }
      // Throws when the token does not answer this request: another digest, nonce or certificate.
      response.validate(request);
      if (response.getTimeStampToken() == null)
        throw new TSPException("time-stamp authority " + tsa + " refused: " + response.getStatusString());
      return response.getTimeStampToken();
    }
    finally
    {
      conn.disconnect();
    }
  }
}
