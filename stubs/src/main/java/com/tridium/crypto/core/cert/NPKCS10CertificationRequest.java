// Stand-in for the host framework: a PKCS #10 certificate signing request.
package com.tridium.crypto.core.cert;

import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class NPKCS10CertificationRequest
{
  public NPKCS10CertificationRequest(PKCS10CertificationRequest request) { this.request = request; }

  public PKCS10CertificationRequest getRequest() { return request; }

  /** The request in PEM. */
  public String encodeToString() throws Exception
  {
    StringWriter out = new StringWriter();
    try (JcaPEMWriter pem = new JcaPEMWriter(out)) { pem.writeObject(request); }
    return out.toString();
  }

  private final PKCS10CertificationRequest request;
}
