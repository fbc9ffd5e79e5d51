/*
 * Holds one license's fixed fields, free-form extra attributes and optional file text, and
 * converts it to and from an XElem. encode writes each non-null field as an attribute, then the
 * extras in insertion order, then the file as MIME Base64 text in a child element. decode reads
 * back only the fixed fields and the file, so extras are not restored. get checks the fixed fields
 * by name before scanning the extras.
 */
package com.tridium.portal.api;

import java.util.ArrayList;
import java.util.Base64;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;

/**
 * Description of a license for a bmodule.
 */
public class XLicense
{
  public final static String NOT_FOUND = "Not Found";
  public final static String PENDING   = "Pending";
  public final static String ACTIVE    = "Active";
  public final static String EXPIRED   = "Expired";
  public final static String REVOKED   = "Revoked";
  
  public String hostId;
  public String name;
  public String company;
  public String email;
  public String po;
  public String version;
  public String file;
  
  public XLicense()
  {
  }
  
  /**
   * Duplicate names are kept, and get returns the value of the first pair whose name matches.
   */
  public void add(String name, String value)
  {
    dynamic.add(new String[] { name, value });
  }
  
  public String get(String name)
  { 
    if (name.equals("hostId"))
      return hostId;
    else if (name.equals("name"))
      return this.name;
    else if (name.equals("company"))
      return company;
    else if (name.equals("email"))
      return email;
    else if (name.equals("po"))
      return po;
    else if (name.equals("version"))
      return version;
    else
    {
      for(String[] attr : dynamic)
        if (attr[0].equals(name))
          return attr[1];
    }

    return null;
  }

  /**
   * Pads the label to an eight-character column, so "po" is followed by a colon and six spaces. A
   * null or empty val prints def instead.
   */
  private void append(StringBuffer s, String name, String val, String def)
  {
    s.append(name).append(':');
    s.append(TextUtil.getSpaces(8 - name.length()));
    if (val == null || val.length() == 0)
      s.append(def);
    else
      s.append(val);
      
    s.append('\n');
  }
  
  public XElem encode(String elemName)
  {
    XElem elem = new XElem(elemName);
    
    encode(elem, "hostId", hostId);
    encode(elem, "name", name);
    encode(elem, "company", company);
    encode(elem, "email", email);
    encode(elem, "po", po);
    encode(elem, "version", version);
    for(String[] attr : dynamic)
      encode(elem, attr[0], attr[1]);
      
    if (file != null)
    {
      XElem xfile = new XElem("file");
      // Breaks lines every 70 characters with a bare newline. getBytes uses the platform default
      // charset, which the new String call in decode also uses.
      xfile.addText(Base64.getMimeEncoder(70, new byte[] { '\n' }).encodeToString(file.getBytes()));
      elem.addContent(xfile);
    }
    
    return elem;
  }
    
  private void encode(XElem elem, String key, String value)
  {
    if (value != null)
      elem.addAttr(key, value);
  }
  
  public static XLicense decode(XElem elem)
  {
    XLicense lic = new XLicense();
    lic.hostId = elem.get("hostId", null);
    lic.name = elem.get("name", null);
    lic.company = elem.get("company", null);
    lic.email = elem.get("email", null);
    lic.po = elem.get("po", null);
    lic.version = elem.get("version", null);
    XElem xfile = elem.elem("file");
    if (xfile != null)
      lic.file = new String(Base64.getMimeDecoder().decode(xfile.string()));
      
    return lic;
  }

  private ArrayList<String[]> dynamic = new ArrayList<String[]>(8);
}
