// Stand-in for the host framework: the TLS protocol and client certificate alias of a connection.
package javax.baja.nre.security;

public final class ClientTlsParameters
{
  public ClientTlsParameters(String protocol, String certAlias)
  {
    this.protocol = protocol;
    this.certAlias = certAlias;
  }

  public String getProtocol() { return protocol; }
  /** The alias of the client certificate in the key store, or null for none. */
  public String getCertAlias() { return certAlias; }

  private final String protocol;
  private final String certAlias;
}
