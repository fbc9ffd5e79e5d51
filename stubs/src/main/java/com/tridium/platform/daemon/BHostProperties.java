// Stand-in for the host framework's platform daemon: the properties a host reports, read from
// host.properties in the folder that stands for the host.
package com.tridium.platform.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.baja.sys.BObject;

import com.tridium.platform.BHostIdStatus;

public class BHostProperties
  extends BObject
{
  public BHostProperties(Properties props) { this.props = props; }

  public String getHostId() { return props.getProperty("hostId"); }
  public BHostIdSettings getHostIdSettings() { return new BHostIdSettings(BHostIdStatus.valueOf(props.getProperty("hostIdStatus", "perpetual"))); }
  public boolean isNiagara4() { return flag("niagara4", true); }
  /** The version of the host's runtime; empty when it is not known. */
  public String getNrePartVersion() { return props.getProperty("nreVersion", ""); }
  public boolean getIsLicenseReadonly() { return flag("licenseReadonly", false); }
  public boolean getAllowBrandChange() { return flag("allowBrandChange", false); }
  public boolean getAllowStationRestart() { return flag("allowStationRestart", false); }
  /** Whether the host's platform can run in FIPS mode. */
  public boolean getFipsCapable() { return flag("fipsCapable", false); }
  /** Whether the host's FIPS option is on. */
  public boolean getFipsEnabled() { return flag("fipsEnabled", false); }

  String get(String key) { return props.getProperty(key); }

  private boolean flag(String key, boolean def) { return Boolean.parseBoolean(props.getProperty(key, String.valueOf(def))); }

  /** The host.properties of the host folder; empty when there is none. */
  public static Properties load(File home)
  {
    Properties p = new Properties();
    File f = new File(home, "host.properties");
    if (f.exists())
    {
      try (InputStream in = new FileInputStream(f))
      {
        p.load(in);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    return p;
  }

  public static void store(File home, Properties p)
    throws IOException
  {
    try (OutputStream out = new FileOutputStream(new File(home, "host.properties")))
    {
      p.store(out, null);
    }
  }

  private final Properties props;
}
