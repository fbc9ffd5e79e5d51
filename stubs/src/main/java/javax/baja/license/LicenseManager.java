// Stand-in for the host framework: the licence manager. This host holds no licence, so every
// check refuses; no key, setting or file changes that.
package javax.baja.license;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  private LicenseManager() {}

  public Feature getFeature(String vendor, String feature) { return new Feature(vendor, feature); }

  public Feature checkFeature(String vendor, String feature)
  {
    Feature f = getFeature(vendor, feature);
    f.check();
    return f;
  }
}
