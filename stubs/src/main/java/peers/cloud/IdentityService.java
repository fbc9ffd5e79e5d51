// Stand-in for the cloud platform's identity and registration service (a sign-in service), on the
// JDK's HTTPS server. It answers the endpoints the station's authenticators call, from what they
// send: device-code registration, certificates signed by its own CA with bouncycastle (bootstrap,
// renewal and rolling, the latter two over mutual TLS), the device's provisioning manifest, IoT Hub
// registration of an RPK system, the RPK challenge (the signature checked with the system's public
// key), the system's connections (SAS tokens it makes) and client-credentials tokens. What a user
// or an operator does on the platform's side (approve a user code, claim or provision a system,
// register a client application, publish a manifest) is a method of this class. Systems with a
// device certificate also open backups and upload their files to them.
package peers.cloud;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class IdentityService implements Closeable
{
  /**
   * Starts the service at the address with a new CA, whose certificate is also the server's TLS
   * certificate (for 127.0.0.1 and localhost).
   */
  public IdentityService(InetSocketAddress address) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    caKey = generator.generateKeyPair();
    X509v3CertificateBuilder ca = builder(CA_NAME, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), 3650);
    ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    ca.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
      new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
    caCert = sign(ca);

    char[] pass = "identity".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", caKey.getPrivate(), pass, new Certificate[] { caCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pass);
    KeyStore anchors = KeyStore.getInstance("PKCS12");
    anchors.load(null, null);
    anchors.setCertificateEntry("ca", caCert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(anchors);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    server = HttpsServer.create(address, 0);
    // Devices present their certificate when they have one; the endpoints that need it check.
    server.setHttpsConfigurator(new HttpsConfigurator(tls)
    {
      public void configure(HttpsParameters params)
      {
        SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
        ssl.setWantClientAuth(true);
        params.setSSLParameters(ssl);
      }
    });
    server.createContext("/", this::handle);
    server.createContext(BACKUP_PATH, this::backup);
    server.start();
    iotHubHost = getAddress();
  }

  /** host:port of the service, as the authenticators' settings take it. */
  public String getAddress()
  {
    return server.getAddress().getHostString() + ':' + server.getAddress().getPort();
  }

  /** The CA that signs the devices' certificates and the service's own TLS certificate. */
  public X509Certificate getCaCert() { return caCert; }

  /** Seconds a SAS token it makes is valid for. */
  public void setSasLifetime(int seconds) { sasLifetime = seconds; }

  /** Seconds an access token it makes is valid for. */
  public void setTokenLifetime(int seconds) { tokenLifetime = seconds; }

  /** Days a rolling certificate is valid for. */
  public void setRollingCertDays(int days) { rollingCertDays = days; }

  /** The IoT Hub host the connections name (by default this service's address). */
  public void setIotHubHost(String host) { iotHubHost = host; }

  /** The IoT Hub the connections name, with the shared access key (Base64) their tokens are signed by. */
  public void setIotHub(String host, String sharedAccessKey)
  {
    iotHubHost = host;
    hubKey = Base64.getDecoder().decode(sharedAccessKey);
  }

  /** An operator registers a client application for client-credentials tokens. */
  public void addClient(String id, String secret) { clients.put(id, secret); }

  /** An operator publishes the devices' provisioning manifest (JSON). */
  public void setManifest(String json) { manifest = json; }

  /**
   * A user confirms a device's user code on the registration page; the device gets its UUID.
   * @return the UUID, or null for an unknown or expired code.
   */
  public String approve(String userCode)
  {
    Device device = devices.values().stream().filter(d -> d.userCode.equals(userCode)).findFirst().orElse(null);
    if (device == null || device.expires < System.currentTimeMillis()) return null;
    device.uuid = UUID.randomUUID().toString();
    return device.uuid;
  }

  /** The owner of an RPK system claims it on the platform with its id, type and public key. */
  public void claim(String systemId, String systemType, String publicKey) throws Exception
  {
    systems.put(systemId, new RpkSystem(systemType, KeyFactory.getInstance("EC")
      .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))));
  }

  /** An operator provisions a claimed RPK system for IoT Hub: it gets its connections. */
  public void provision(String systemId) { systems.get(systemId).provisioned = true; }

  /** The backups the service opened, by id, with their files (empty until uploaded). */
  public Map<String, byte[]> getBackups() { return Map.copyOf(backups); }

  /** The start request of each backup the service opened, by id. */
  public Map<String, JSONObject> getBackupStarts() { return Map.copyOf(backupStarts); }

  @Override
  public void close() { server.stop(0); }

////////////////////////////////////////////////////////////////
// Endpoints
////////////////////////////////////////////////////////////////

  private void handle(HttpExchange ex) throws IOException
  {
    Reply reply;
    try
    {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply = switch (ex.getRequestURI().getPath())
      {
        case "/api/v1/deviceregistration/init" -> init();
        case "/api/v1/deviceregistration/uuid" -> deviceUuid(new JSONObject(body).getString("deviceCode"));
        case "/api/v1/certificate/bootstrap" -> bootstrap(ex, body);
        case "/api/v1/certificate/bootstrap-renew" -> certificate(ex, body, 3650);
        case "/api/v1/certificate/rolling" -> certificate(ex, body, rollingCertDays);
        case "/api/v1/deviceprovisioning/manifests" -> manifest(ex);
        case "/api/v1/iothub/registration" -> iotHubRegistration(ex, new JSONObject(body));
        case "/api/v1/iothub/registration/status" -> iotHubRegistrationStatus(ex, new JSONObject(body).getString("SystemId"));
        case "/api/authentication/rpkchallenge" -> rpkChallenge(new JSONObject(body));
        case "/api/authentication/rpkchallengeresponse" -> rpkChallengeResponse(new JSONObject(body));
        case "/api/system/connections" -> connections(ex.getRequestHeaders().getFirst("Authorization"));
        case "/oauth2/token" -> token(ex.getRequestHeaders().getFirst("Authorization"), body);
        default -> error(404, "not_found");
      };
    }
    catch (Exception e)
    {
      reply = error(400, "invalid_request: " + e.getMessage());
    }
    send(ex, reply);
  }

  private void send(HttpExchange ex, Reply reply) throws IOException
  {
    byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
    ex.sendResponseHeaders(reply.code, reply.code == 304 ? -1 : bytes.length);
    if (reply.code != 304) ex.getResponseBody().write(bytes);
    ex.close();
  }

  /**
   * The backups of a system with a valid device certificate: POST start opens one and answers its
   * "backupId", keeping the request; PUT {backupId} takes its file, a multipart upload.
   */
  private void backup(HttpExchange ex) throws IOException
  {
    Reply reply;
    try
    {
      byte[] body = ex.getRequestBody().readAllBytes();
      String id = ex.getRequestURI().getPath().substring(BACKUP_PATH.length());
      if (clientCert(ex) == null) reply = error(401, "no valid client certificate");
      else if (id.equals("start") && ex.getRequestMethod().equals("POST"))
      {
        String backupId = UUID.randomUUID().toString();
        backupStarts.put(backupId, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        backups.put(backupId, new byte[0]);
        reply = ok(new JSONObject().put("backupId", backupId));
      }
      else if (backups.containsKey(id) && ex.getRequestMethod().equals("PUT"))
      {
        byte[] file = multipartFile(body, ex.getRequestHeaders().getFirst("Content-Type"));
        backups.put(id, file);
        reply = ok(new JSONObject().put("backupId", id).put("size", file.length));
      }
      else reply = error(404, "not_found");
    }
    catch (Exception e)
    {
      reply = error(400, "invalid_request: " + e.getMessage());
    }
    send(ex, reply);
  }

  /** The content of the first part of a multipart body. */
  private static byte[] multipartFile(byte[] body, String contentType)
  {
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
    int end = text.indexOf("\r\n" + boundary, start);
    if (start < 4 || end < 0) throw new IllegalArgumentException("no file part");
    return Arrays.copyOfRange(body, start, end);
  }

  private Reply init()
  {
    Device device = new Device();
    device.userCode = randomCode();
    device.expires = System.currentTimeMillis() + CODE_LIFETIME * 1000L;
    String deviceCode = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
    devices.put(deviceCode, device);
    return ok(new JSONObject().put("deviceCode", deviceCode).put("userCode", device.userCode)
      .put("directRegistrationUrl", "https://" + getAddress() + "/device?user_code=" + device.userCode)
      .put("expirationTimeInSeconds", CODE_LIFETIME));
  }

  /** The device's UUID once its user code is confirmed; until then, when to ask again. */
  private Reply deviceUuid(String deviceCode)
  {
    Device device = devices.get(deviceCode);
    if (device == null || device.expires < System.currentTimeMillis()) return error(400, "expired_token");
    if (device.uuid == null) return error(400, "authorization_pending").header("Retry-After", "1");
    return ok(new JSONObject().put("deviceUuid", device.uuid));
  }

  /** The first certificate of a device whose user code was confirmed, named by its device code. */
  private Reply bootstrap(HttpExchange ex, String body) throws Exception
  {
    Device device = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("deviceCode")));
    if (device == null || device.uuid == null) return error(401, "unknown device");
    return issue(body, 3650);
  }

  /** A renewed or rolling certificate, asked for with the device's current certificate. */
  private Reply certificate(HttpExchange ex, String body, int days) throws Exception
  {
    return clientCert(ex) == null ? error(401, "no valid client certificate") : issue(body, days);
  }

  private Reply issue(String body, int days) throws Exception
  {
    PKCS10CertificationRequest csr;
    try (PEMParser parser = new PEMParser(new StringReader(new JSONObject(body).getString("certificateSigningRequest"))))
    {
      csr = (PKCS10CertificationRequest)parser.readObject();
    }
    if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
      return error(400, "the request's signature is invalid");
    X509v3CertificateBuilder cert = builder(csr.getSubject(), csr.getSubjectPublicKeyInfo(), days);
    cert.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
    return ok(new JSONObject().put("message", "certificate issued")
      .put("response", new JSONArray().put(pem(sign(cert))).put(pem(caCert))));
  }

  private Reply manifest(HttpExchange ex) throws Exception
  {
    if (clientCert(ex) == null) return error(401, "no valid client certificate");
    String current = manifest;
    if (current == null) return error(404, "no manifest");
    String etag = '"' + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
      .digest(current.getBytes(StandardCharsets.UTF_8))).substring(0, 16) + '"';
    Reply reply = etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? new Reply(304, "") : new Reply(200, current);
    return reply.header("ETag", etag).header("Retry-After", String.valueOf(MANIFEST_RETRY));
  }

  /** A registered device registers an RPK system for IoT Hub, which provisions it. */
  private Reply iotHubRegistration(HttpExchange ex, JSONObject system) throws Exception
  {
    if (clientCert(ex) == null) return error(401, "no valid client certificate");
    String systemId = system.getString("SystemId");
    claim(systemId, system.getString("systemType"), system.getString("publicKey"));
    provision(systemId);
    return ok(new JSONObject().put("message", "registered"));
  }

  private Reply iotHubRegistrationStatus(HttpExchange ex, String systemId) throws Exception
  {
    if (clientCert(ex) == null) return error(401, "no valid client certificate");
    RpkSystem system = systems.get(systemId);
    if (system == null) return error(404, "not registered");
    return ok(new JSONObject().put("message", system.provisioned ? "success" : "pending"));
  }

  private Reply rpkChallenge(JSONObject request)
  {
    RpkSystem system = systems.get(request.getString("SystemId"));
    if (system == null) return error(404, "unknown system");
    system.challenge = random(32);
    return ok(new JSONObject().put("Challenge", Base64.getEncoder().encodeToString(system.challenge)));
  }

  /** The identity token of a system that signed its challenge, followed by its random, with its key. */
  private Reply rpkChallengeResponse(JSONObject response) throws Exception
  {
    String systemId = response.getString("SystemId");
    RpkSystem system = systems.get(systemId);
    if (system == null) return error(404, "unknown system");
    byte[] challenge = system.challenge;
    system.challenge = null;
    if (challenge == null) return error(401, "no challenge");
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(system.publicKey);
    verifier.update(challenge);
    verifier.update(Base64.getDecoder().decode(response.getString("ClientRandom")));
    if (!verifier.verify(Base64.getDecoder().decode(response.getString("ClientRandomSignature"))))
      return error(401, "invalid signature");
    long now = System.currentTimeMillis() / 1000;
    JSONObject claims = new JSONObject().put("SystemId", systemId).put("systemType", system.type)
      .put("iss", "identity").put("aud", "connections").put("nbf", now).put("exp", now + 3600);
    String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + '.'
      + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
    return ok(new JSONObject().put("IdentityJwt", unsigned + '.' + base64Url(hmac(jwtKey, unsigned))));
  }

  /** The IoT Hub connection of the system whose valid identity token is the bearer. */
  private Reply connections(String authorization) throws Exception
  {
    String[] jwt = authorization == null ? new String[0] : authorization.replaceFirst("^Bearer ", "").split("\\.");
    if (jwt.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(jwt[2]), hmac(jwtKey, jwt[0] + '.' + jwt[1])))
      return error(401, "invalid token");
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
    if (claims.getLong("exp") < System.currentTimeMillis() / 1000) return error(401, "expired token");
    RpkSystem system = systems.get(claims.getString("SystemId"));
    if (system == null || !system.provisioned) return error(403, "not provisioned");
    String resource = URLEncoder.encode(iotHubHost + "/devices/" + system.guid, StandardCharsets.UTF_8);
    long expiry = System.currentTimeMillis() / 1000 + sasLifetime;
    String sig = Base64.getEncoder().encodeToString(hmac(hubKey, resource + '\n' + expiry));
    return ok(new JSONArray().put(new JSONObject().put("ServerType", "IoTHub2").put("UserName", system.guid)
      .put("Password", "SharedAccessSignature sr=" + resource + "&sig=" + URLEncoder.encode(sig, StandardCharsets.UTF_8) + "&se=" + expiry)
      .put("Path", iotHubHost)));
  }

  /** A client-credentials token for a registered client application. */
  private Reply token(String authorization, String form)
  {
    String credentials = authorization == null || !authorization.startsWith("Basic ") ? ":"
      : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    int colon = credentials.indexOf(':');
    String secret = clients.get(credentials.substring(0, colon));
    if (secret == null || !secret.equals(credentials.substring(colon + 1))) return error(401, "invalid_client");
    if (!form.contains("grant_type=client_credentials")) return error(400, "unsupported_grant_type");
    String scope = "";
    for (String pair : form.split("&"))
      if (pair.startsWith("scope=")) scope = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
    return ok(new JSONObject().put("access_token", base64Url(random(32))).put("token_type", "Bearer")
      .put("expires_in", tokenLifetime).put("scope", scope));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The client's certificate if the CA issued it and it is valid now; else null. */
  private X509Certificate clientCert(HttpExchange ex)
  {
    try
    {
      X509Certificate cert = (X509Certificate)((HttpsExchange)ex).getSSLSession().getPeerCertificates()[0];
      cert.checkValidity();
      cert.verify(caKey.getPublic());
      return cert;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private X509v3CertificateBuilder builder(X500Name subject, SubjectPublicKeyInfo key, int days)
  {
    long now = System.currentTimeMillis();
    return new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, secureRandom), new Date(now - 60_000L),
      new Date(now + days * 86_400_000L), subject, key);
  }

  private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception
  {
    return new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
  }

  private static String pem(X509Certificate cert) throws IOException
  {
    StringWriter out = new StringWriter();
    try (JcaPEMWriter writer = new JcaPEMWriter(out)) { writer.writeObject(cert); }
    return out.toString();
  }

  private static byte[] hmac(byte[] key, String data) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String base64Url(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

  private byte[] random(int length)
  {
    byte[] bytes = new byte[length];
    secureRandom.nextBytes(bytes);
    return bytes;
  }

  /** Eight letters a user types easily, as XXXX-XXXX. */
  private String randomCode()
  {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 8; i++) code.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(secureRandom.nextInt(CODE_LETTERS.length())));
    return code.toString();
  }

  private static Reply ok(Object json) { return new Reply(200, json.toString()); }

  private static Reply error(int code, String error) { return new Reply(code, new JSONObject().put("error", error).toString()); }

  private static final class Reply
  {
    Reply(int code, String body)
    {
      this.code = code;
      this.body = body;
    }

    Reply header(String name, String value)
    {
      headers.put(name, value);
      return this;
    }

    final int code;
    final String body;
    final Map<String, String> headers = new ConcurrentHashMap<>();
  }

  /** A device registering by device code: its user code, when the code expires, its UUID once confirmed. */
  private static final class Device
  {
    String userCode;
    long expires;
    volatile String uuid;
  }

  /** A claimed RPK system: its type, key and GUID, whether it is provisioned, its open challenge. */
  private static final class RpkSystem
  {
    RpkSystem(String type, PublicKey publicKey)
    {
      this.type = type;
      this.publicKey = publicKey;
    }

    final String type;
    final PublicKey publicKey;
    final String guid = UUID.randomUUID().toString();
    volatile boolean provisioned;
    volatile byte[] challenge;
  }

  private static final X500Name CA_NAME = new X500Name("CN=Cloud identity stand-in CA");
  private static final String CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
  private static final int CODE_LIFETIME = 900;
  private static final int MANIFEST_RETRY = 900;
  private static final String BACKUP_PATH = "/api/v1/backup/";

  private final KeyPair caKey;
  private final X509Certificate caCert;
  private final HttpsServer server;
  private final SecureRandom secureRandom = new SecureRandom();
  private final byte[] jwtKey = random(32);
  private volatile byte[] hubKey = random(32);
  private final Map<String, String> clients = new ConcurrentHashMap<>();
  private final Map<String, Device> devices = new ConcurrentHashMap<>();
  private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> backupStarts = new ConcurrentHashMap<>();
  private final Map<String, RpkSystem> systems = new ConcurrentHashMap<>();
  private volatile String manifest;
  private volatile String iotHubHost;
  private volatile int sasLifetime = 86_400;
  private volatile int tokenLifetime = 3600;
  private volatile int rollingCertDays = 90;
}
