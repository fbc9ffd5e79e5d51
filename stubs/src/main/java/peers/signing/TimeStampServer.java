// Stand-in for an RFC 3161 time-stamp authority: an HTTP server on the JDK's server that answers
// time-stamp queries with tokens it signs with bouncycastle, under a certificate the CA stand-in
// issues for time stamping.
package peers.signing;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers each request body, read as a time-stamp query, over plain HTTP with a token signed by a
 * new key that the given CaServer certifies for time stamping; serials count up from 1.
 */
public class TimeStampServer implements Closeable
{
  public TimeStampServer(InetSocketAddress address, CaServer ca) throws Exception
  {
    KeyPair key = CaServer.newKeyPair();
    ExtensionsGenerator ext = new ExtensionsGenerator();
    ext.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    X509Certificate cert = ca.issue(new X500Name("CN=Stand-in TSA"), SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()), ext.generate());
    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
      new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), cert),
      new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
      new ASN1ObjectIdentifier("2.5.29.32.0"));
    tokens.addCertificates(new JcaCertStore(List.of(cert, ca.getCaCert())));
    TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

    server = HttpServer.create(address, 0);
    server.createContext("/", exchange -> {
      byte[] body;
      try
      {
        TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
        body = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
      }
      catch (Exception e)
      {
        // A query that fails here gets a bare 400 with no body, whereas RFC 3161 has the server
        // answer with a response carrying a rejection status.
        exchange.sendResponseHeaders(400, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  public URL getUrl() throws Exception
  {
    InetSocketAddress a = server.getAddress();
    return new URL("http://" + a.getHostString() + ':' + a.getPort() + '/');
  }

  @Override
  public void close()
  {
    server.stop(0);
  }

  private final HttpServer server;
  private final AtomicLong serial = new AtomicLong();
}
