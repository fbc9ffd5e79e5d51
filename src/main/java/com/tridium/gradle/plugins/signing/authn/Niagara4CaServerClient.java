/*
 * Talks to a Niagara4 CA server over HTTP: it fetches a profile's CA certificate, submits a PEM
 * certificate signing request for signing, and logs out. Subclasses implement login; sessionId
 * starts null, is protected so login can set it, and is cleared by logout. Every request sends the
 * user cookie plus the session cookie when one is held. Each connection is opened through
 * getURLConnection so the fingerprint trust builder is applied, and responses are read as PEM
 * certificates with Bouncy Castle. The request methods and close are synchronized on the client,
 * so requests and sessionId changes run one at a time.
 */
package com.tridium.gradle.plugins.signing.authn;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * A client of a Niagara4 CA server.
 */
public abstract class Niagara4CaServerClient implements Closeable {

  /**
   * @param baseUrl The base URL of the Niagara4 CA server, to which the servlet paths are appended.
   * @param fingerprint The fingerprint of the ca certificate, used for identifying trust with the CA server.
   * @param userName The name of the user authentication for CA server.
   * @param passphrase The passphrase used to authentication for the CA server.
   */
  public Niagara4CaServerClient(URL baseUrl, String fingerprint, String userName, String passphrase) {
    this.baseUrl = baseUrl;
    // The builder holds the fingerprint and is applied to every connection opened by
    // getURLConnection.
    this.trustBuilder = new FingerprintTrustBuilder(fingerprint);
    this.userName = userName;
    this.passphrase = passphrase;
  }

  /*
   * All implementation must provide a 'login' mechanism to the CA server
   */
  public abstract void login() throws Exception;

  /**
   * Returns the CA certificate for the CA server given the signing profile alias.
   * @param profile The signing profile alias used to identify which CA profile is targeted.
   * @return A {@link X509Certificate} representing the CA signing certificate to be used for signing.
   */
  public synchronized X509Certificate getCaCert(String profile) throws Exception {
    // With the trailing slash, a base path /ca and profile p1 give /ca/caserver/p1/getcacert/.
    URL url = concatenate(baseUrl, true, CASERVER_SERVLET, profile, CASERVER_GETCACERT_CMD);
    HttpURLConnection conn = null;
    try {
      conn = getURLConnection(url);
      trustBuilder.setURLConnection(conn);
      conn.setRequestMethod("GET");
      conn.setDoOutput(true);
      // setFollowRedirects is static, so it changes the default for every HttpURLConnection
      // created afterwards in this JVM, not just this connection.
      HttpURLConnection.setFollowRedirects(false);

      // The user name is URL-encoded for the cookie value. The session cookie is appended only
      // once sessionId is set, so before that only niagara_userid is sent.
      String cookie = USER_COOKIE + "=" + URLEncoder.encode(userName, "UTF-8");
      if (sessionId != null) {
        cookie += ";" + SESSION_COOKIE + "=" + sessionId;
      }
      conn.setRequestProperty("Cookie", cookie);

      conn.connect();

      // Any status other than 200, including an unfollowed redirect, becomes an exception carrying
      // the reason phrase.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("invalid response returned: " + conn.getResponseMessage());
      }

      X509Certificate cacert = null;
      // The body must hold exactly one PEM certificate. A non-certificate first object throws, and
      // so does any second object. An empty body leaves cacert null, which leads to the
      // no-certificates exception below.
      try (PEMParser parser = new PEMParser(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));) {
        Object obj = parser.readObject();
        if (obj instanceof X509CertificateHolder) {
          cacert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) obj);
        } else if (obj != null) {
          throw new Exception("invalid response encountered");
        }

        obj = parser.readObject();
        if (obj != null) {
          throw new Exception("invalid response encountered");
        }
      }

      if (cacert == null) {
        throw new Exception("no certificates returned");
      }

      return cacert;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Posts the CSR as PEM text in a form field and returns every certificate in the response, in
   * the order received.
   */
  public synchronized X509Certificate[] signCsr(String profile, PKCS10CertificationRequest csr) throws Exception {
    String csrPem = null;
    StringWriter strWriter = new StringWriter();
    // Closing the PEM writer flushes it into the StringWriter, so the PEM text is complete before
    // toString reads it.
    try (JcaPEMWriter writer = new JcaPEMWriter(strWriter);) {
      writer.writeObject(csr);
    }
    strWriter.close();
    csrPem = strWriter.toString();

    URL url = concatenate(baseUrl, true, CASERVER_SERVLET, profile, CASERVER_SIGNCSR_CMD);
    HttpURLConnection conn = null;
    try {
      conn = getURLConnection(url);
      trustBuilder.setURLConnection(conn);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      // The whole PEM, header lines and newlines included, is URL-encoded as the csr value.
      // Content-length is the UTF-8 byte count of that form.
      String form = CSR_FIELD + "=" + URLEncoder.encode(csrPem, "UTF-8");
      byte[] formData = form.getBytes("UTF-8");

      conn.setRequestProperty("Content-length", String.valueOf(formData.length));
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      String cookie = USER_COOKIE + "=" + URLEncoder.encode(userName, "UTF-8");
      if (sessionId != null) {
        cookie += ";" + SESSION_COOKIE + "=" + sessionId;
      }
      conn.setRequestProperty("Cookie", cookie);

      // Writing the body sends the POST, and getResponseCode below then reads the reply.
      try (DataOutputStream output = new DataOutputStream( conn.getOutputStream() );) {
        output.write(formData);
      }

      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("invalid response returned: " + conn.getResponseMessage());
      }

      List<X509Certificate> certs = new ArrayList<>();
      try (PEMParser parser = new PEMParser(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        Object obj;
        // Loops until the parser returns null. Any non-certificate object aborts the whole call,
        // and an empty body leads to the no-certificates exception.
        while ((obj = parser.readObject()) != null) {
          if (obj instanceof X509CertificateHolder) {
            certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) obj));
          } else {
            throw new Exception("invalid response encountered");
          }
        }
      }

      if (certs.size() == 0) {
        throw new Exception("no certificates returned");
      }

      return certs.toArray(new X509Certificate[0]);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * The trust builder is applied inside getURLConnection, so this request uses the same
   * fingerprint check as the others.
   */
  public synchronized void logout() throws Exception {
    URL logoutUrl = concatenate(baseUrl, LOGOUT_SERVLET);
    HttpURLConnection conn = null;
    try {
      conn = getURLConnection(logoutUrl);

      conn.setRequestMethod("GET");
      conn.setDoOutput(true);
      HttpURLConnection.setFollowRedirects(false);

      String cookie = USER_COOKIE + "=" + URLEncoder.encode(userName, "UTF-8");
      if (sessionId != null) {
        cookie += ";" + SESSION_COOKIE + "=" + sessionId;
      }
      conn.setRequestProperty("Cookie", cookie);

      conn.connect();
      // Reading the response code completes the request, but its value is ignored. A non-200
      // logout still clears sessionId, while an I/O failure skips the clear.
      conn.getResponseCode();

      this.sessionId = null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  @Override
  public synchronized void close() throws IOException {
    try {
      // Closeable allows only IOException, so any other failure from logout is wrapped in one.
      logout();
    } catch (Exception e) {
      if (e instanceof IOException) {
        throw (IOException) e;
      } else {
        throw new IOException(e);
      }
    }
  }

  /*
   * Aids in the construction of new HTTP connections.
   * @param url The URL for which the connection will use.
   * @return The HTTP connection opened.
   * @throws Exception
   */
  protected HttpURLConnection getURLConnection(URL url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    trustBuilder.setURLConnection(conn);
    return conn;
  }

  /**
   * Appends one '/' plus each segment to the base URL's path, then resolves the result against the
   * base so scheme, host and port are kept. For example, base path /ca with segment logout gives
   * /ca/logout. Segments are appended as given, without encoding.
   */
  protected static URL concatenate(URL baseUrl, boolean trailingSlash, String ... paths) throws Exception {
    URI uri = baseUrl.toURI();

    StringBuilder newPath = new StringBuilder();
    newPath.append(uri.getPath());
    for (String path : paths) {
      newPath.append("/").append(path);
    }
    if (trailingSlash) {
      newPath.append("/");
    }

    URI newUri = uri.resolve(newPath.toString());

    return newUri.toURL();
  }

  protected static URL concatenate(URL baseUrl, String ... paths) throws Exception {
    return concatenate(baseUrl, false, paths);
  }

  /**
   * Returns the value of a JSESSIONID cookie from the Set-Cookie headers, or null if there is
   * none. getHeaderFields lists the status line under a null key, which equalsIgnoreCase rejects.
   * Example: 'JSESSIONID=abc123; Path=/' splits into 'JSESSIONID=abc123' and ' Path=/', giving
   * abc123. The break leaves only the field loop, so when several cookies match, the last one
   * wins.
   */
  protected static String extractSessionID(HttpURLConnection conn) {
    String sessionId = null;
    Map<String,List<String>> headerFields = conn.getHeaderFields();
    for (Map.Entry<String,List<String>> header : headerFields.entrySet()) {
      // Header names are case-insensitive, so a server may send "Set-cookie" as well.
      if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
        continue;
      }
      for (String cookie : header.getValue()) {
        String[] fields = cookie.split(";");
        for (String field: fields) {
          if (field.startsWith(SESSION_COOKIE)) {
            sessionId = field.split("=")[1];
            break;
          }
        }
      }
    }

    return sessionId;
  }

  /**
   * Prints every response header, including the null-keyed status line, to standard error.
   */
  protected static void dumpHeaders(HttpURLConnection connection) {
    Map<String,List<String>> headers = connection.getHeaderFields();
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      System.err.println(" header [" + entry.getKey() + "] = " + entry.getValue());
    }
  }

  protected URL baseUrl;
  protected FingerprintTrustBuilder trustBuilder;
  protected String userName;
  /**
   * Not read by the methods shown here; it is kept for subclasses' login.
   */
  protected String passphrase;
  /**
   * Null until a subclass sets it; while it is null no session cookie is sent, and logout resets
   * it to null.
   */
  protected String sessionId = null;

  /**
   * Form field names of the standard servlet form login, which posts to j_security_check.
   */
  public static final String USERNAME_FIELD = "j_username";
  public static final String PASSPHRASE_FIELD = "j_password";
  public static final String CSR_FIELD = "csr";

  public static final String SESSION_COOKIE = "JSESSIONID";
  public static final String USER_COOKIE = "niagara_userid";

  public static final String SEC_CHECK_SERVLET = "j_security_check";
  public static final String LOGOUT_SERVLET = "logout";
  public static final String CASERVER_SERVLET = "caserver";
  public static final String CASERVER_GETCACERT_CMD = "getcacert";
  public static final String CASERVER_SIGNCSR_CMD = "signcsr";
}
