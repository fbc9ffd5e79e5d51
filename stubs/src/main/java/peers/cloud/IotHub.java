// Stand-in for the cloud platform's IoT hub and its telemetry store, on the JDK's HTTPS server with
// a certificate made once for 127.0.0.1 and localhost. A device authorizes with a SAS token signed by
// the hub's shared access key. The hub answers the device's file uploads: a blob in the blob storage
// (Azurite) it is given and a SAS token to write it, then the upload's notification; an uploaded
// history file (gzipped history samples) goes into the telemetry store, as do history samples
// the devices send over AMQP (a broker given to it). A device's request for the last timestamps is
// answered from the store over AMQP, the station telemetry query over HTTPS.
package peers.cloud;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import org.apache.qpid.protonj2.client.Client;
import org.apache.qpid.protonj2.client.Connection;
import org.apache.qpid.protonj2.client.Delivery;
import org.apache.qpid.protonj2.client.Message;
import org.apache.qpid.protonj2.client.Receiver;
import org.apache.qpid.protonj2.client.Sender;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class IotHub implements Closeable
{
  /** Starts the hub at the address with a new shared access key; its TLS certificate is made once. */
  public IotHub(InetSocketAddress address) throws Exception
  {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("hub", TLS_KEY.getPrivate(), PASSWORD, new X509Certificate[] { CERTIFICATE });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLSv1.2");
    tls.init(kmf.getKeyManagers(), null, null);
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    sharedAccessKey = key;
    server = HttpsServer.create(address, 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** host:port of the hub. */
  public String getAddress() { return server.getAddress().getHostString() + ':' + server.getAddress().getPort(); }

  /** The hub's TLS certificate, which its clients must trust. */
  public X509Certificate getCertificate() { return CERTIFICATE; }

  /** The shared access key (Base64) that signs the devices' SAS tokens. */
  public String getSharedAccessKey() { return Base64.getEncoder().encodeToString(sharedAccessKey); }

  /** Writes the hub's TLS certificate and key as PEM files, for blob storage served under them. */
  public void writeTls(File certPem, File keyPem) throws Exception
  {
    Files.writeString(certPem.toPath(), pem("CERTIFICATE", CERTIFICATE.getEncoded()));
    Files.writeString(keyPem.toPath(), pem("PRIVATE KEY", TLS_KEY.getPrivate().getEncoded()));
  }

  /** The blob storage uploads go to: its endpoint (https://host:port/account) and account key. */
  public void setBlobStorage(String endpoint, String account, String accountKey)
  {
    blobEndpoint = endpoint;
    container = new BlobServiceClientBuilder().endpoint(endpoint).credential(new StorageSharedKeyCredential(account, accountKey))
      .buildClient().getBlobContainerClient(CONTAINER);
    if (!container.exists()) container.create();
  }

  /** The uploads' notifications, oldest first. */
  public List<JSONObject> getNotifications() { return Collections.unmodifiableList(notifications); }

  /** The blob's content, or null when there is none. */
  public byte[] getBlob(String blobName)
  {
    var blob = container.getBlobClient(blobName);
    return blob.exists() ? blob.downloadContent().toBytes() : null;
  }

  /** Takes history samples {"HistorySamples":[{ItemName, Time, Value, Quality}]} into the store. */
  public void ingest(String historySamples)
  {
    JSONArray samples = (JSONArray)new JSONObject(historySamples).get("HistorySamples");
    for (int i = 0; i < samples.length(); i++)
    {
      JSONObject sample = (JSONObject)samples.get(i);
      store.computeIfAbsent(sample.optString("ItemName"), k -> Collections.synchronizedSortedMap(new TreeMap<>()))
        .put(Instant.parse(sample.optString("Time")).toEpochMilli(), sample);
    }
  }

  /**
   * Serves the device on the AMQP broker at the host and port: history update messages from its
   * events address go into the store; a request for the last timestamps of cloud ids is answered
   * on its device-bound address under the request's correlation id.
   */
  public void serveDevice(String host, int port, String deviceId) throws Exception
  {
    amqp = Client.create();
    Connection connection = amqp.connect(host, port);
    Receiver events = connection.openReceiver("/devices/" + deviceId + "/messages/events");
    Sender replies = connection.openSender("/devices/" + deviceId + "/messages/devicebound");
    Thread reader = new Thread(() ->
    {
      try
      {
        for (Delivery d = events.receive(); d != null; d = events.receive())
        {
          Message<Object> m = d.message();
          String body = m.body() instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : String.valueOf(m.body());
          deviceMessages.add(new JSONObject().put("Command", m.property("Command")).put("body", body));
          if ("HistoryUpdateMessage".equals(m.property("Command")))
          {
            ingest(body);
          }
          else if ("GetLastTimestampsRequest".equals(m.property("Command")))
          {
            replies.send(Message.create(lastTimestamps((JSONArray)new JSONObject(body).get("ItemNames")).getBytes(StandardCharsets.UTF_8))
              .property("Command", "GetLastTimestampsResponse").property("CorrelationId", m.property("CorrelationId")));
          }
          d.accept();
        }
      }
      catch (Exception e)
      {
        // the connection closed
      }
    }, "IoT hub device " + deviceId);
    reader.setDaemon(true);
    reader.start();
  }

  /** The messages the devices sent over AMQP, oldest first: {Command, body}. */
  public List<JSONObject> getDeviceMessages() { return Collections.unmodifiableList(deviceMessages); }

  /** {"LastTimestamps":[{ItemName, Time}]}: the time of the latest sample of each id that has one. */
  private String lastTimestamps(JSONArray ids)
  {
    JSONArray times = new JSONArray();
    for (int i = 0; i < ids.length(); i++)
    {
      java.util.SortedMap<Long, JSONObject> samples = store.get(ids.get(i).toString());
      if (samples != null && !samples.isEmpty())
      {
        times.put(new JSONObject().put("ItemName", ids.get(i)).put("Time", Instant.ofEpochMilli(samples.lastKey()).toString()));
      }
    }
    return new JSONObject().put("LastTimestamps", times).toString();
  }

  @Override
  public void close()
  {
    server.stop(0);
    if (amqp != null) amqp.close();
  }

  private void handle(HttpExchange ex) throws IOException
  {
    String path = ex.getRequestURI().getPath();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status;
    String reply;
    try
    {
      String[] parts = path.split("/");
      if (path.equals("/api/v1/egress/stationTelemetry"))
      {
        status = 200;
        reply = query(new JSONObject(body)).toString();
      }
      else if (parts.length >= 4 && parts[1].equals("devices") && parts[3].equals("files") && ex.getRequestMethod().equals("POST"))
      {
        String device = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
        if (!authorized(device, ex.getRequestHeaders().getFirst("Authorization")))
        {
          status = 401;
          reply = "{\"message\":\"invalid SAS token\"}";
        }
        else if (parts.length == 4)
        {
          status = 200;
          reply = startUpload(device, new JSONObject(body).optString("blobName")).toString();
        }
        else if (parts.length == 5 && parts[4].equals("notifications"))
        {
          status = notify(device, new JSONObject(body)) ? 204 : 400;
          reply = status == 204 ? null : "{\"message\":\"unknown correlation id\"}";
        }
        else
        {
          status = 404;
          reply = "{\"message\":\"not found\"}";
        }
      }
      else
      {
        status = 404;
        reply = "{\"message\":\"not found\"}";
      }
    }
    catch (Exception e)
    {
      status = 400;
      reply = new JSONObject().put("message", String.valueOf(e.getMessage())).toString();
    }
    byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
    if (reply != null) ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) ex.getResponseBody().write(bytes);
    ex.close();
  }

  /** A SAS token for the device's resource on this hub, not expired, signed by the hub's key. */
  private boolean authorized(String device, String token) throws Exception
  {
    if (token == null || !token.startsWith("SharedAccessSignature ")) return false;
    Map<String, String> fields = new ConcurrentHashMap<>();
    for (String f : token.substring("SharedAccessSignature ".length()).split("&"))
    {
      int eq = f.indexOf('=');
      if (eq > 0) fields.put(f.substring(0, eq), f.substring(eq + 1));
    }
    String resource = fields.getOrDefault("sr", "");
    String expiry = fields.getOrDefault("se", "0");
    if (!URLDecoder.decode(resource, StandardCharsets.UTF_8).equals(getAddress() + "/devices/" + device)
      || Long.parseLong(expiry) < System.currentTimeMillis() / 1000) return false;
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(sharedAccessKey, "HmacSHA256"));
    byte[] expected = mac.doFinal((resource + '\n' + expiry).getBytes(StandardCharsets.UTF_8));
    return MessageDigest.isEqual(expected, Base64.getDecoder().decode(URLDecoder.decode(fields.getOrDefault("sig", ""), StandardCharsets.UTF_8)));
  }

  private JSONObject startUpload(String device, String blobName)
  {
    if (container == null) throw new IllegalStateException("no blob storage");
    String blob = device + '/' + blobName;
    String correlationId = UUID.randomUUID().toString();
    uploads.put(correlationId, blob);
    String sas = container.getBlobClient(blob).generateSas(new BlobServiceSasSignatureValues(
      OffsetDateTime.now().plusHours(1), new BlobSasPermission().setCreatePermission(true).setWritePermission(true)));
    return new JSONObject().put("correlationId", correlationId).put("hostName", blobEndpoint.replaceFirst("^https://", ""))
      .put("containerName", CONTAINER).put("blobName", URLEncoder.encode(blob, StandardCharsets.UTF_8).replace("%2F", "/"))
      .put("sasToken", '?' + sas);
  }

  /** Records the upload's notification; a history file (file type history+gzip) uploaded successfully goes into the store. */
  private boolean notify(String device, JSONObject notification) throws IOException
  {
    String blob = uploads.remove(notification.optString("correlationId"));
    if (blob == null || !blob.startsWith(device + '/')) return false;
    notifications.add(notification.put("blobName", blob));
    if (Boolean.TRUE.equals(notification.opt("isSuccess"))
      && "history+gzip".equals(container.getBlobClient(blob).getProperties().getMetadata().get("filetype")))
    {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(getBlob(blob))))
      {
        ingest(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return true;
  }

  /**
   * The samples of each cloud id from startTime to endTime, oldest first when sortAscending, at
   * most recordLimit (when above 0), with the sample just before and just after the range when
   * includePreRecord and includePostRecord; totalCount counts the samples in the range.
   */
  private JSONObject query(JSONObject q)
  {
    long start = Instant.parse(q.optString("startTime")).toEpochMilli();
    long end = Instant.parse(q.optString("endTime")).toEpochMilli();
    boolean ascending = Boolean.TRUE.equals(q.opt("sortAscending"));
    int limit = ((Number)q.get("recordLimit")).intValue();
    JSONArray ids = (JSONArray)q.get("cloudId");
    JSONArray data = new JSONArray();
    for (int i = 0; i < ids.length(); i++)
    {
      String id = ids.get(i).toString();
      TreeMap<Long, JSONObject> samples;
      synchronized (store.getOrDefault(id, Collections.emptySortedMap()))
      {
        samples = new TreeMap<>(store.getOrDefault(id, Collections.emptySortedMap()));
      }
      List<JSONObject> range = new ArrayList<>(samples.subMap(start, true, end, true).values());
      int total = range.size();
      if (!ascending) Collections.reverse(range);
      if (limit > 0 && range.size() > limit) range = new ArrayList<>(range.subList(0, limit));
      Map.Entry<Long, JSONObject> pre = Boolean.TRUE.equals(q.opt("includePreRecord")) ? samples.lowerEntry(start) : null;
      Map.Entry<Long, JSONObject> post = Boolean.TRUE.equals(q.opt("includePostRecord")) ? samples.higherEntry(end) : null;
      Map.Entry<Long, JSONObject> first = ascending ? pre : post;
      Map.Entry<Long, JSONObject> last = ascending ? post : pre;
      if (first != null) range.add(0, first.getValue());
      if (last != null) range.add(last.getValue());
      JSONArray records = new JSONArray();
      range.forEach(records::put);
      data.put(new JSONObject().put("cloudId", id).put("totalCount", total).put("records", records));
    }
    return new JSONObject().put("data", data);
  }

  private static String pem(String type, byte[] der)
  {
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
      + "\n-----END " + type + "-----\n";
  }

  private static final char[] PASSWORD = "hub".toCharArray();
  private static final String CONTAINER = "uploads";

  private static final KeyPair TLS_KEY;
  private static final X509Certificate CERTIFICATE;

  static
  {
    try
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      TLS_KEY = generator.generateKeyPair();
      GeneralNames names = new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") });
      CERTIFICATE = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
          new X500Name("CN=IoT hub stand-in"), BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60_000),
          new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=IoT hub stand-in"), TLS_KEY.getPublic())
        .addExtension(Extension.subjectAlternativeName, false, names)
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(TLS_KEY.getPrivate())));
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final HttpsServer server;
  private final byte[] sharedAccessKey;
  private final Map<String, String> uploads = new ConcurrentHashMap<>();
  private final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
  private final Map<String, java.util.SortedMap<Long, JSONObject>> store = new ConcurrentHashMap<>();
  private final List<JSONObject> deviceMessages = new CopyOnWriteArrayList<>();
  private volatile Client amqp;
  private volatile String blobEndpoint;
  private volatile BlobContainerClient container;
}
