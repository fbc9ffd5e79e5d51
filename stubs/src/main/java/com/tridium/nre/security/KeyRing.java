// Stand-in for the host framework: the station's secret keys by name. Each key is 32 random
// bytes made on first use and kept (hex) in security/keyring.properties under the station home.
// Secrets stored under a name keep the type of entry they were stored as beside them.
package com.tridium.nre.security;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.baja.sys.Sys;

public final class KeyRing
{
  public synchronized byte[] getKey(String name)
  {
    Properties keys = read();
    String hex = keys.getProperty(name);
    if (hex == null)
    {
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      hex = HexFormat.of().formatHex(key);
      keys.setProperty(name, hex);
      write(keys);
    }
    return HexFormat.of().parseHex(hex);
  }

  /** Keeps the secret under the name as an entry of the type, in place of what was there. */
  public synchronized void storeSecret(String name, String type, String secret)
  {
    Properties keys = read();
    keys.setProperty(SECRET + name, type + ':' + Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
    write(keys);
  }

  /** The secret kept under the name, or null when there is none; an entry of another type is refused. */
  public synchronized String loadSecret(String name, String type)
  {
    String entry = read().getProperty(SECRET + name);
    if (entry == null) return null;
    if (!entry.startsWith(type + ':')) throw new SecurityException("The key ring entry " + name + " is no " + type);
    return new String(Base64.getDecoder().decode(entry.substring(type.length() + 1)), StandardCharsets.UTF_8);
  }

  private Properties read()
  {
    File file = file();
    Properties keys = new Properties();
    if (file.exists())
    {
      try (Reader in = new FileReader(file)) { keys.load(in); }
      catch (IOException e) { throw new SecurityException("Cannot read the key ring " + file, e); }
    }
    return keys;
  }

  private void write(Properties keys)
  {
    File file = file();
    file.getParentFile().mkdirs();
    try (Writer out = new FileWriter(file)) { keys.store(out, "station key ring"); }
    catch (IOException e) { throw new SecurityException("Cannot write the key ring " + file, e); }
  }

  private static File file() { return new File(Sys.getStationHome(), "security/keyring.properties"); }
  private static final String SECRET = "secret.";
}
