// Stand-in for the host framework's licence model: a feature of a licence, its name and
// attributes as the licence file gives them.
package com.tridium.sys.license.dom;

import javax.baja.xml.XElem;

public class Feature
{
  Feature(XElem elem) { this.elem = elem; }

  static Feature make(XElem elem) { return "brand".equals(elem.get("name", null)) ? new Brand(elem) : new Feature(elem); }

  public String getName() { return elem.get("name", null); }

  /** An attribute of the feature, or null. */
  public String get(String attribute) { return elem.get(attribute, null); }

  /** The brand feature: the brand a licensed host carries. */
  public static class Brand
    extends Feature
  {
    Brand(XElem elem) { super(elem); }

    public String getBrandId() { return get("brandId"); }
  }

  private final XElem elem;
}
