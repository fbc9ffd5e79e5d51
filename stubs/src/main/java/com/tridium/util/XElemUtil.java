// Stand-in for the host framework: XElem helpers.
package com.tridium.util;

import javax.baja.xml.XElem;

public final class XElemUtil
{
  private XElemUtil() {}

  /** Sets the attribute only when there is a value. */
  public static void writeOptionalAttribute(XElem elem, String name, String value)
  {
    if (value != null) elem.setAttr(name, value);
  }
}
