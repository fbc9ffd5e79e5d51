/*
 * Parses the reply to a certificate signing request. The constructor keeps the status code and,
 * for a JSON body, the message text and the array of encoded certificates, each turned into an
 * X509Certificate in array order. isSuccessful combines the status with the presence of
 * certificates.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Federated identity csr response message
 *
 */
public class FederatedIdentityCsrResponse
{
  /**
   * A JSON body or certificate string that cannot be parsed is thrown from the constructor rather
   * than logged.
   */
  public FederatedIdentityCsrResponse(HttpResponseMessage message)
      throws Exception
  {
    statusCode = message.getStatusCode();
    List<String> headers = message.getHeaders().get("content-type");
    if (headers != null && headers.stream().anyMatch(h -> h.startsWith("application/json")))
    {
      JSONObject data = new JSONObject(message.getBodyAsString());
      resultMessage = data.getString(MESSAGE);
      JSONArray certs = data.getJSONArray(RESPONSE);

      // An empty JSON array gives a zero-length array, which isSuccessful treats as a failure.
      certificates = new X509Certificate[certs.length()];
      for (int i = 0; i < certs.length(); i++)
      {
        certificates[i] = NX509Certificate.make(certs.getString(i)).getCertificate();
      }
    }
  }

  /**
   * Check to see if the request was successful
   *
   * @return true if request was successful, false otherwise
   */
  public boolean isSuccessful()
  {
    // A non-JSON reply leaves certificates null, so it fails here even with status 200.
    return statusCode == 200 && certificates != null && certificates.length > 0;
  }

  /**
   * Get result message
   *
   * @return Message
   */
  public String getMessage()
  {
    return resultMessage;
  }

  public X509Certificate[] getCertificates()
  {
    return certificates;
  }

  private final int statusCode;
  private String resultMessage;
  private X509Certificate[] certificates;

  private static final String MESSAGE = "message";
  private static final String RESPONSE = "response";

}
