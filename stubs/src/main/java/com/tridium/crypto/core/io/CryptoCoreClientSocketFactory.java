// Stand-in for the host framework: TLS client sockets on the protocol of the parameters, trusting
// the station's trust stores and presenting the key store entry of the certificate alias, if any.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CryptoCoreClientSocketFactory
  extends SSLSocketFactory
{
  public CryptoCoreClientSocketFactory(ClientTlsParameters parameters)
  {
    this.protocol = parameters.getProtocol();
    try
    {
      CoreCryptoManager manager = CoreCryptoManager.get();
      KeyManager[] keyManagers = null;
      String alias = parameters.getCertAlias();
      if (alias != null)
      {
        char[] password = manager.getKeyStorePassword();
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password);
        KeyStore.Entry entry = manager.getKeyStore().getKeyStore().getEntry(alias, protection);
        if (entry != null)
        {
          KeyStore one = KeyStore.getInstance("PKCS12");
          one.load(null, null);
          one.setEntry(alias, entry, protection);
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          kmf.init(one, password);
          keyManagers = kmf.getKeyManagers();
        }
      }
      SSLContext context = SSLContext.getInstance(protocol);
      context.init(keyManagers, new TrustManager[] { CoreClientTrustManager.make(manager, () -> null) }, null);
      delegate = context.getSocketFactory();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot make the TLS socket factory", e);
    }
  }

  public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
  public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return tls(delegate.createSocket(s, host, port, autoClose)); }
  public Socket createSocket(String host, int port) throws IOException { return tls(delegate.createSocket(host, port)); }
  public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return tls(delegate.createSocket(host, port, local, localPort)); }
  public Socket createSocket(InetAddress host, int port) throws IOException { return tls(delegate.createSocket(host, port)); }
  public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return tls(delegate.createSocket(host, port, local, localPort)); }

  /**
   * Each socket is limited to the single protocol of the parameters, so the handshake fails with a
   * server that offers only another TLS version.
   */
  private Socket tls(Socket s)
  {
    ((SSLSocket)s).setEnabledProtocols(new String[] { protocol });
    return s;
  }

  private final String protocol;
  private final SSLSocketFactory delegate;
}
