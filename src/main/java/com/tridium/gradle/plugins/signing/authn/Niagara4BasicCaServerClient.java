package com.tridium.gradle.plugins.signing.authn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A CA server client that logs in with the user name and passphrase through the server's form
 * login.
 */
public class Niagara4BasicCaServerClient extends Niagara4CaServerClient
{
  public Niagara4BasicCaServerClient(URL baseUrl, String fingerprint, String userName, String passphrase)
  {
    super(baseUrl, fingerprint, userName, passphrase);
  }

  /**
   * Posts the user name and passphrase to the security check and keeps the session the server
   * answers with; throws when it sets none.
   */
  @Override
  public synchronized void login() throws Exception
  {
    HttpURLConnection conn = getURLConnection(concatenate(baseUrl, SEC_CHECK_SERVLET));
    try
    {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setInstanceFollowRedirects(false);
      byte[] form = (USERNAME_FIELD + '=' + URLEncoder.encode(userName, "UTF-8") + '&' +
        PASSPHRASE_FIELD + '=' + URLEncoder.encode(passphrase, "UTF-8")).getBytes(StandardCharsets.UTF_8);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Cookie", USER_COOKIE + '=' + URLEncoder.encode(userName, "UTF-8"));
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(form);
      }
      int code = conn.getResponseCode();
      sessionId = extractSessionID(conn);
      if (sessionId == null)
        throw new Exception("login to " + baseUrl + " as " + userName + " failed: " + code + ' ' + conn.getResponseMessage());
    }
    finally
    {
      conn.disconnect();
    }
  }
}
