// Stand-in for the host framework's licence model: a vendor's licence for a host, parsed from its
// XML: <license vendor=".." hostId=".." expiration="yyyy-mm-dd|never"> with <feature name=".."/>
// children. Nothing here grants a feature: the licence manager still refuses every check.
package com.tridium.sys.license.dom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

public class VendorLicense
{
  /** The licence the element holds; the source says where it came from (file, portal, ...). */
  public static VendorLicense make(String source, XElem elem)
  {
    VendorLicense license = new VendorLicense();
    license.load(source, elem);
    return license;
  }

  public void load(String source, XElem elem)
  {
    if (!elem.name().equals("license") || elem.get("vendor", null) == null || elem.get("hostId", null) == null)
      throw new IllegalArgumentException("Not a license from " + source + ": " + elem);
    this.elem = elem;
    features.clear();
    for (XElem f : elem.elems("feature")) features.putIfAbsent(f.get("name", ""), Feature.make(f));
    encoding = encode(elem);
  }

  public String getVendor() { return elem.get("vendor"); }
  public String getHostId() { return elem.get("hostId"); }

  /** The feature of that name, or null. */
  public Feature getFeature(String name) { return features.get(name); }

  public Feature.Brand getBrandFeature() { return (Feature.Brand)features.get("brand"); }

  /** The brand the licence carries, or null. */
  public String getBrandId() { return getBrandFeature() == null ? null : getBrandFeature().getBrandId(); }

  /** The licence's file name without extension: its brand, else its vendor, capitalized. */
  public String getLicenseName() { return TextUtil.capitalize(getBrandId() != null ? getBrandId() : getVendor()); }

  /** Whether the licence has expired at the time: it runs to the end of its expiration day. */
  public boolean isExpired(BAbsTime time)
  {
    String expiration = elem.get("expiration", "never");
    if (expiration.equals("never")) return false;
    return time.getMillis() >= LocalDate.parse(expiration).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  public XElem getElement() { return elem; }

  /** The licence file's text. */
  public String getEncoding() { return encoding; }

  public boolean equals(Object o) { return o instanceof VendorLicense l && l.encoding.equals(encoding); }
  public int hashCode() { return encoding.hashCode(); }
  public String toString() { return getLicenseName() + " " + getHostId(); }

  static String encode(XElem elem)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (XWriter w = new XWriter(out))
    {
      w.prolog();
      elem.write(w);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  private XElem elem;
  private String encoding;
  private final Map<String, Feature> features = new LinkedHashMap<>();
}
