// Stand-in for the host framework: the station's secret keys by name. Each key is 32 random
// bytes made on first use and kept (hex) in security/keyring.properties under the station home.
package com.tridium.nre.security;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

import javax.baja.sys.Sys;

public final class KeyRing
{
  public synchronized byte[] getKey(String name)
  {
    File file = new File(Sys.getStationHome(), "security/keyring.properties");
    Properties keys = new Properties();
    try
    {
      if (file.exists()) try (Reader in = new FileReader(file)) { keys.load(in); }
      String hex = keys.getProperty(name);
      if (hex == null)
      {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        hex = HexFormat.of().formatHex(key);
        keys.setProperty(name, hex);
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) { keys.store(out, "station key ring"); }
      }
      return HexFormat.of().parseHex(hex);
    }
    catch (IOException e)
    {
      throw new SecurityException("Cannot read the key ring " + file, e);
    }
  }
}
