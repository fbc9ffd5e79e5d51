package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Federated identity csr request message
 *
 */
public class FederatedIdentityCsrRequest implements IMessageBuilder
{

  /**
   * deviceCode and certAlias are mutually exclusive, and whichever is set last wins. deviceCode
   * also clears isRolling, so call isRolling(true) after it, not before.
   */
  public static class Builder
  {
    /**
     * Builder for creating new instances of {@link FederatedIdentityCsrRequest}.  At a minimum, a server and
     * an NPKCS10CertificationRequest (csr) must be specified.  Optional parameters may be set depending on the type of authentication to occur:
     *   deviceCode    - host and csr
     *   certAlias     - host, alias, and csr
     *   renewal       - host, alias, and csr
     *   rolling       - host, alias, csr and rolling boolean
     * @param server The host for the federated identity service
     * @param csr    The Certification Request for the device
     */
    public Builder(String server, NPKCS10CertificationRequest csr)
    {
      Objects.requireNonNull(server, "FederatedIdentityCsrRequest: server must not be null");
      Objects.requireNonNull(csr, "FederatedIdentityCsrRequest: request must not be null");

      this.server = server;
      this.request = csr;
    }

    /**
     * Provide a device registration code to perform a CSR request with federated identity
     * @param deviceCode The device code to send in the request
     * @return The builder
     */
    public Builder deviceCode(String deviceCode) {
      this.deviceCode = deviceCode;
      this.certAlias = null;
      this.isRolling = false;
      return this;
    }

    /**
     * Provide an authentication certificate alias to renew a certificate with federated identity
     * @param certAlias The certificate alias of the existing certificate
     * @return The builder
     */
    public Builder certAlias(String certAlias) {
      this.certAlias = certAlias;
      // isRolling is left unchanged here, so a rolling flag set earlier survives.
      this.deviceCode = null;
      return this;
    }

    /**
     * Indicate whether the old certificate should be rolled for the requested CSR
     * @param isRolling Indicate if the csr should be rolled
     * @return The builder
     */
    public Builder isRolling(boolean isRolling) {
      this.isRolling = isRolling;
      return this;
    }

    /**
     * @return A new instance of FederatedIdentityCsrRequest
     */
    public FederatedIdentityCsrRequest build() {
      return new FederatedIdentityCsrRequest(this);
    }

    private final String server;
    private final NPKCS10CertificationRequest request;
    private String deviceCode;
    private String certAlias;
    private boolean isRolling;
  }

  protected FederatedIdentityCsrRequest(final Builder builder) {
    this.federatedIdentityHost = builder.server;
    this.csr = builder.request;
    this.deviceCode = builder.deviceCode;
    this.certAlias = builder.certAlias;
    this.isRolling = builder.isRolling;
  }

  /**
   * Returns null when the CSR cannot be encoded or the URL is malformed, so callers must handle a
   * null message.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter sw = new StringWriter();
    JSONWriter writer = QuickJSONWriter.make(sw);
    writer.object();

    URL url;
    try
    {
      // The body carries only the CSR. The device code, when used, travels as a request header
      // instead.
      writer.key(CSR).value(csr.encodeToString());
    }
    catch (Exception ex)
    {
      // The stack trace is attached only when FINE is loggable. At INFO it logs just the message.
      log.log(Level.INFO, "Unable to serialize csr request",
        log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
    writer.endObject();
    sw.flush();

    // Rolling takes precedence over the other paths. Otherwise a device code selects bootstrap,
    // and its absence selects bootstrap-renew. For example, deviceCode("x").isRolling(true) goes
    // to the rolling path, and no deviceCode header is sent.
    String apiPath = isRolling ? ROLLING_API_PATH : (deviceCode != null ? BOOTSTRAP_API_PATH : BOOTSTRAP_RENEW_API_PATH);
    String urlStr = "https://" + federatedIdentityHost + apiPath;
    try
    {
      url = new URL(urlStr);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for federated identity csr request url = [" + urlStr + ']',
        log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }

    // A new correlation id is made on every call, so each built message gets its own
    // x-activity-id. It is logged so that client and server records can be matched.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending csr request message with correlation " + correlationId);
    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put("x-activity-id", correlationId);
    // The device code header is added only for the bootstrap path, never for rolling or renew.
    if(!isRolling && deviceCode != null) {
      requestHeaders.put(DEVICE_CODE, deviceCode);
    }
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestHeaders)
      .mimeType("application/json")
      .certAlias(certAlias)
      .body(sw.getBuffer().toString())
      .build();
  }

  private final String federatedIdentityHost;
  private final String deviceCode;
  private final NPKCS10CertificationRequest csr;
  private final String certAlias;
  private final boolean isRolling;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String DEVICE_CODE = "deviceCode";
  private static final String CSR = "certificateSigningRequest";
  private static final String BOOTSTRAP_API_PATH = "/api/v1/certificate/bootstrap";
  private static final String BOOTSTRAP_RENEW_API_PATH = "/api/v1/certificate/bootstrap-renew";
  private static final String ROLLING_API_PATH = "/api/v1/certificate/rolling";
}
