package com.tridium.cloudLink.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BMessagingChannel;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.StartTree;
import javax.baja.sys.Sys;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class HttpTransportTest
{
  /** GET/POST/PUT with byte, streamed and file bodies through the messaging channel to an HTTPS
   *  server the station trusts; error statuses, final and retried; sending after a restart. */
  @Test
  void sendsRequestsToTheHttpsServer()
    throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    // A 256-bit EC key gives the P-256 curve, matching the SHA256withECDSA signature below.
    gen.initialize(256);
    KeyPair key = gen.generateKeyPair();
    // The certificate is valid from a minute ago, so a small clock difference does not make it not
    // yet valid, until an hour ahead. It carries an IP subject alternative name because hostname
    // checks against an IP address use that field.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        new X500Name("CN=localhost"), BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
        new Date(System.currentTimeMillis() + 3_600_000), new X500Name("CN=localhost"), key.getPublic())
      .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
      .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
    File trusted = new File(Sys.getStationHome(), "security/userTrustStore/https-test.pem");
    trusted.getParentFile().mkdirs();
    // MIME Base64 splits the DER into 76-character lines, the layout PEM expects.
    Files.writeString(trusted.toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");

    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with nulls creates an empty keystore to hold the server key.
    ks.load(null, null);
    ks.setKeyEntry("server", key.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "pw".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLSv1.2");
    // Trust managers are null because the server does not check client certificates.
    tls.init(kmf.getKeyManagers(), null, null);
    // Port 0 picks a free port, which is then read back into base.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    AtomicInteger unavailable = new AtomicInteger();
    server.createContext("/echo", ex ->
    {
      byte[] body = ex.getRequestBody().readAllBytes();
      byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    server.createContext("/missing", ex ->
    {
      byte[] reply = "{\"message\":\"no such thing\"}".getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type", "application/problem+json");
      ex.sendResponseHeaders(404, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    server.createContext("/busy", ex ->
    {
      unavailable.incrementAndGet();
      // A length of -1 sends the 503 with no body.
      ex.sendResponseHeaders(503, -1);
      ex.close();
    });
    CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    server.createContext("/slow", ex ->
    {
      arrived.countDown();
      // Blocks for up to 20 seconds until the test releases it, keeping the interrupt flag if
      // interrupted.
      try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    // A cached pool lets /echo requests be served while a /slow handler is blocked.
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
    String base = "https://127.0.0.1:" + server.getAddress().getPort();

    BCloudConnectionService ccs = CloudTests.service();
    BHttpTransport http = new BHttpTransport();
    // One retry means a 503 is sent twice before the send fails.
    http.setMessageRetries(1);
    ccs.getTransports().add("http", http);
    BMessagingChannel channel = new BMessagingChannel();
    ccs.getChannels().add("messaging", channel);
    CloudTests.start(ccs);
    try
    {
      // A GET has no body, so the echo ends in an empty string after "get ".
      assertEquals("GET get ", send(channel, request(HttpRequestMessage.Method.GET, base + "/echo", "get").build()));
      assertEquals("POST bytes abc", send(channel, request(HttpRequestMessage.Method.POST, base + "/echo", "bytes").body("abc".getBytes(StandardCharsets.UTF_8)).build()));
      assertEquals("PUT stream streamed", send(channel, request(HttpRequestMessage.Method.PUT, base + "/echo", "stream")
        .body(out -> { try { out.write("streamed".getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { throw new RuntimeException(e); } }).build()));
      File file = File.createTempFile("upload", ".txt");
      Files.writeString(file.toPath(), "file content");
      String upload = send(channel, request(HttpRequestMessage.Method.POST, base + "/echo", "file").body(file).mimeType("text/plain").build());
      // The echo contains a filename= parameter with the temp file's name around its content, so a
      // file body goes out as a named part.
      assertTrue(upload.startsWith("POST file ") && upload.contains("filename=\"" + file.getName() + "\"") && upload.contains("file content"), upload);

      HttpStatusException missing = failure(channel, request(HttpRequestMessage.Method.GET, base + "/missing", "x").build());
      assertEquals(404, missing.getStatusCode());
      // The message combines the status code with the message field of the problem JSON.
      assertEquals("404: no such thing", missing.getMessage());
      // A 404 is final, so the transport does not retry it.
      assertFalse(http.retriableError(missing));

      long start = System.nanoTime();
      HttpStatusException busy = failure(channel, request(HttpRequestMessage.Method.GET, base + "/busy", "x").build());
      assertEquals(503, busy.getStatusCode());
      assertEquals(2, unavailable.get(), "sent once and retried once");
      // Two hits and at least 0.9 seconds elapsed show that the single retry waits about a second
      // before it is sent.
      assertTrue(System.nanoTime() - start >= 900_000_000L, "the retry waits before it is sent");
      // A plain IOException counts as retriable.
      assertTrue(http.retriableError(new IOException("timeout")));

      // A restart while a send is in flight and another waits leaves the transport sending.
      channel.sendAsync("HTTP", request(HttpRequestMessage.Method.GET, base + "/slow", "x").build());
      // This waits until the first request is held at the server, so the second one is truly
      // queued behind it.
      assertTrue(arrived.await(20, TimeUnit.SECONDS));
      var waiting = channel.sendAsync("HTTP", request(HttpRequestMessage.Method.GET, base + "/echo", "waiting").build());
      StartTree.stop(http);
      // The transport is stopped and started while one send is in flight and another waits.
      StartTree.start(http);
      release.countDown();
      // The waiting send may succeed or fail; handle turns a failure into null, so the only check
      // is that it ends within 20 seconds.
      waiting.handle((r, e) -> r).get(20, TimeUnit.SECONDS);
      // A fresh send after the restart must still succeed.
      assertEquals("GET after ", send(channel, request(HttpRequestMessage.Method.GET, base + "/echo", "after").build()));
    }
    finally
    {
      CloudTests.stop(ccs);
      server.stop(0);
      // The trust file is deleted so the certificate does not stay in the station home.
      trusted.delete();
    }
  }

  private static HttpRequestMessage.Builder request(HttpRequestMessage.Method method, String url, String test)
    throws IOException
  {
    return new HttpRequestMessage.Builder(method, new URL(url), Map.of("X-Test", test));
  }

  private static String send(BMessagingChannel channel, HttpRequestMessage request)
    throws Exception
  {
    // An HTTP send completes with an HttpResponseMessage, so the cast gives access to the status
    // and body.
    HttpResponseMessage response = (HttpResponseMessage)channel.sendAsync("HTTP", request).get(20, TimeUnit.SECONDS);
    assertEquals(200, response.getStatusCode());
    return response.getBodyAsString();
  }

  private static HttpStatusException failure(BMessagingChannel channel, HttpRequestMessage request)
  {
    // A failed send completes its future exceptionally, and get() wraps the cause in an
    // ExecutionException.
    ExecutionException e = assertThrows(ExecutionException.class, () -> channel.sendAsync("HTTP", request).get(20, TimeUnit.SECONDS));
    return assertInstanceOf(HttpStatusException.class, e.getCause());
  }
}
