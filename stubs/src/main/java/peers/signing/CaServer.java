// Stand-in for the framework's CA server, the certificate authority a station serves under
// caserver/<profile>/ to sign developers' code-signing certificates: an HTTPS server on the JDK's
// server that logs a user in by form (j_security_check), gives its CA certificate (getcacert),
// signs certificate signing requests with bouncycastle (signcsr) and ends sessions (logout).
package peers.signing;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Runs an HTTPS server whose TLS key and certificate are a CA generated anew for each instance,
 * the CA also signing every certificate issue returns. A request to /j_security_check with the
 * matching j_username and j_password form fields adds a random id to a concurrent session set and
 * sets it as the JSESSIONID cookie, /logout drops it, and every other path needs a known session
 * or gets 403. Under /caserver/<profile>/, getcacert/ returns the CA certificate as PEM, and a
 * POST to signcsr/ checks the request's signature, copies its requested extensions and returns the
 * signed certificate followed by the CA certificate. Any exception becomes a 400 carrying its
 * message.
 */
public class CaServer implements Closeable
{
  /**
   * Starts the server at address with a new CA key, for one CA profile and one user.
   */
  public CaServer(InetSocketAddress address, String profile, String user, String password) throws Exception
  {
    this.profile = profile;
    this.user = user;
    this.password = password;
    caKey = newKeyPair();
    ExtensionsGenerator ext = new ExtensionsGenerator();
    ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    caCert = issue(CA_NAME, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), ext.generate());

    // The CA certificate is also the server's TLS certificate, which clients pin by fingerprint.
    char[] storePass = "ca".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("ca", caKey.getPrivate(), storePass, new Certificate[] { caCert });
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, storePass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(address, 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL the clients take, without a trailing slash. */
  public URL getUrl() throws Exception
  {
    InetSocketAddress a = server.getAddress();
    return new URL("https://" + a.getHostString() + ':' + a.getPort());
  }

  public X509Certificate getCaCert() { return caCert; }

  /** A certificate for subject and key, signed by the CA, valid for a year. */
  public X509Certificate issue(X500Name subject, SubjectPublicKeyInfo key, Extensions extensions) throws Exception
  {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, random),
      new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
    if (extensions != null)
    {
      for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs())
      {
        Extension e = extensions.getExtension(oid);
        builder.addExtension(oid, e.isCritical(), e.getExtnValue().getOctets());
      }
    }
    return new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
  }

  public static KeyPair newKeyPair() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  @Override
  public void close()
  {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    int code = 200;
    String body;
    try
    {
      String path = exchange.getRequestURI().getPath();
      String session = getCookies(exchange).get("JSESSIONID");
      String caPath = "/caserver/" + profile + '/';
      if (path.equals("/j_security_check"))
      {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
        if (user.equals(form.get("j_username")) && password.equals(form.get("j_password")))
        {
          String id = new BigInteger(128, random).toString(16);
          sessions.add(id);
          exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; Secure; HttpOnly");
          exchange.getResponseHeaders().add("Location", "/");
          code = 302;
          body = "";
        }
        else
        {
          code = 401;
          body = "login failed";
        }
      }
      else if (path.equals("/logout"))
      {
        if (session != null) sessions.remove(session);
        body = "";
      }
      else if (session == null || !sessions.contains(session))
      {
        code = 403;
        body = "not logged in";
      }
      else if (path.equals(caPath + "getcacert/"))
      {
        body = toPem(caCert);
      }
      else if (path.equals(caPath + "signcsr/") && exchange.getRequestMethod().equals("POST"))
      {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
        body = toPem(sign(form.get("csr"))) + toPem(caCert);
      }
      else
      {
        code = 404;
        body = "not found";
      }
    }
    catch (Exception e)
    {
      code = 400;
      body = String.valueOf(e.getMessage());
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The certificate for a PEM request: its subject, key and requested extensions. */
  private X509Certificate sign(String csrPem) throws Exception
  {
    PKCS10CertificationRequest csr;
    try (PEMParser parser = new PEMParser(new StringReader(csrPem)))
    {
      csr = (PKCS10CertificationRequest) parser.readObject();
    }
    if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
      throw new IllegalArgumentException("the request's signature is invalid");
    Extensions extensions = null;
    for (Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
      extensions = Extensions.getInstance(a.getAttrValues().getObjectAt(0));
    return issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), extensions);
  }

  private static String toPem(X509Certificate cert) throws IOException
  {
    StringWriter out = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(out))
    {
      writer.writeObject(cert);
    }
    return out.toString();
  }

  private static Map<String, String> getCookies(HttpExchange exchange)
  {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    return header == null ? Map.of() : parse(header, ";");
  }

  private static Map<String, String> parse(String text, String separator)
  {
    Map<String, String> values = new HashMap<>();
    for (String pair : text.split(separator))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        values.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static final X500Name CA_NAME = new X500Name("CN=Stand-in CA");

  private final String profile;
  private final String user;
  private final String password;
  private final KeyPair caKey;
  private final X509Certificate caCert;
  private final HttpsServer server;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();
}
