// Stand-in for the host framework: a licence feature. No feature is licensed on this host: check
// always refuses and no attribute is granted.
package javax.baja.license;

public final class Feature
{
  Feature(String vendor, String name)
  {
    this.vendor = vendor;
    this.name = name;
  }

  public String getVendor() { return vendor; }
  public String getName() { return name; }

  public void check()
  {
    throw new FeatureNotLicensedException("Feature not licensed: " + vendor + ":" + name);
  }

  /** An attribute of the licence; none is granted without one. */
  public String get(String attribute) { return null; }

  public String toString() { return vendor + ":" + name; }

  private final String vendor;
  private final String name;
}
