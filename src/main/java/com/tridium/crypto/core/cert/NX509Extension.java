/*
 * Wraps a Bouncy Castle X.509 Extension together with its OID and a display name from OidMap, and
 * renders the extension value as lines of text. getExtensionText picks a formatter by OID: key
 * usage and basic constraints have their own formatters. Any other extension is turned into a tree
 * of NASN1Primitive nodes, and appendObjectText collects the nodes' non-null values depth-first.
 * NASN1Primitive parses eagerly in its constructor, recursing into tagged objects, sequences, sets
 * and octet strings that look like nested DER. When formatting fails, the error is logged and the
 * output falls back to the OID name plus a hex dump of the raw value.
 */
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.util.OidMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.IX509Extension;
import javax.baja.nre.util.ByteArrayUtil;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * This class contains all of the info stored in an x509 Extension. It also will parse the contents
 * of the Extension value into a text representation.
 *
 */
public class NX509Extension
  implements IX509Extension
{
  /**
   * Keeps the given Extension as is; the display name is looked up from the dotted-string form of
   * its OID.
   */
  public NX509Extension(Extension ext)
    throws Exception
  {
    oid = ext.getExtnId();
    identifier = OidMap.get(oid.getId());
    this.ext = ext;
  }

  /**
   * The octets must be a DER OCTET STRING that wraps the value, the form
   * X509Certificate.getExtensionValue returns. parseExtensionValue unwraps it, and the value is
   * re-encoded as DER before a new Extension is built around it.
   */
  public NX509Extension(ASN1ObjectIdentifier oid, boolean critical, byte[] octets)
    throws Exception
  {
    this.oid = oid;
    identifier = OidMap.get(oid);
    ASN1Object obj = JcaX509ExtensionUtils.parseExtensionValue(octets).toASN1Primitive();
    byte[] t = obj.getEncoded("DER");
    ext = new Extension(oid, critical, new DEROctetString(t));
  }

  @Override
  public String getIdentifier()
  {
    return identifier;
  }

  @Override
  public ASN1ObjectIdentifier getOid()
  {
    return oid;
  }

  @Override
  public boolean isCritical()
  {
    return ext.isCritical();
  }

  @Override
  public Extension getExtension()
  {
    return ext;
  }

  /**
   * Writes two header lines, then one line for each entry of getExtensionText; every line ends
   * with a newline.
   */
  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("identifier: ").append(identifier).append('\n');
    buf.append("isCritical: ").append(ext.isCritical()).append('\n');

    String[] text = null;

    text = getExtensionText();
    for (int i = 0; i < text.length; i++)
    {
      buf.append(text[i]).append('\n');
    }

    return buf.toString();
  }

  /**
   * Any exception from the chosen formatter is caught here, including a NumberFormatException or
   * ClassCastException thrown from a nested call. The caller therefore always gets an array back.
   */
  public String[] getExtensionText()
  {

    try
    {
      if (oid.equals(OidMap.KEY_USAGE))
      {
        return getKeyUsageExtensionText();
      }
      else if (oid.equals(OidMap.BASIC_CONSTRAINTS))
      {
        return getBasicConstraintsText();
      }

      // default
      ArrayList<String> list = new ArrayList<>();

      // getObject wraps the whole Extension sequence rather than just its value, so the default
      // text starts with the OID's mapped name, then any encoded critical flag, then the parsed
      // value.
      appendObjectText(getObject(), list);

      return list.toArray(new String[list.size()]);
    }
    catch (Exception e)
    {
      // Fallback output is two entries: the mapped OID name and the raw extnValue octets as
      // ':'-separated hex.
      LOGGER.log(Level.SEVERE, "Exception occurred while obtaining extension text", e);
      return new String[] { OidMap.get(oid.getId()), ByteArrayUtil.toHexString(ext.getExtnValue().getOctets(), ":") };
    }
  }

  /**
   * Pre-order walk. A node's own value is added before its children's, and null values are
   * skipped, so ASN1Null nodes and container nodes add no line of their own.
   */
  private void appendObjectText(NASN1Primitive child, ArrayList<String> list)
  {
    if (child.getValue() != null)
    {
      list.add(child.getValue());
    }
    if (child.getChildren().length > 0)
    {
      NASN1Primitive[] objs = child.getChildren();
      for (NASN1Primitive obj : objs)
      {
        appendObjectText(obj, list);
      }
    }
  }

  /**
   * The parsed key-usage value becomes a bit-string node whose value is a hex string, which is
   * parsed back into an int here. If the value is not a bit string, getValue is null and parseInt
   * throws, which getExtensionText catches. The resulting indexes select names that are joined
   * with ", " into a single entry.
   */
  public String[] getKeyUsageExtensionText()
    throws IOException
  {
    StringBuilder usages = new StringBuilder();

    NASN1Primitive obj = new NASN1Primitive(ext.getParsedValue().toASN1Primitive());
    int value = Integer.parseInt(obj.getValue(), 16);
    int[] values = NX509Certificate.getKeyUsageIndexes(value);
    for (int i = 0; i < values.length; i++)
    {
      if (i > 0)
      {
        usages.append(", ");
      }
      usages.append(NX509Certificate.KEY_USAGE_NAMES[values[i]]);
    }

    return new String[] { usages.toString() };
  }

  /**
   * This prefix is completed with either the path length or "None".
   */
  public static final String BASIC_CONSTRAINTS_CA = "Subject Type: CA, Path Length Constraint: ";
  public static final String BASIC_CONSTRAINTS_NO_CA = "Subject Type: End Entity";

  /**
   * The parsed value is accepted either as a SEQUENCE or as an OCTET STRING that wraps the encoded
   * SEQUENCE a second time. Any other type raises IllegalArgumentException, which is not caught
   * here and reaches getExtensionText's handler.
   */
  public String[] getBasicConstraintsText()
  {
    try
    {
      Object constraintsObject;
      ASN1Encodable encodable = ext.getParsedValue();
      if (encodable instanceof ASN1OctetString)
      {
       // Extension is nested in OctetString.
       ASN1Object outerObject = null;
       // Reads extnValue as DER, then casts the outer object to ASN1OctetString. A non-octet
       // result throws ClassCastException, which propagates to the caller.
       try (ASN1InputStream outerStream = new ASN1InputStream(ext.getExtnValue().getOctets()))
       {
        outerObject = outerStream.readObject();
       }

       try (ASN1InputStream innerStream = new ASN1InputStream(((ASN1OctetString) outerObject)
       .getOctets()))
       {
       constraintsObject = innerStream.readObject();
       }
      }
      else if (encodable instanceof ASN1Sequence) // otherwise it
      // should be an ASN1Sequence..
      {
        constraintsObject = encodable;
      }
      else
      {
        throw new IllegalArgumentException(
          "Unknown object type " + encodable.getClass().getName() + " in getBasicConstraintsText");
      }
      // A CA with no path length constraint yields "None"; a path length of 0 yields
      // "...Constraint: 0".
      BasicConstraints bc = BasicConstraints.getInstance(constraintsObject);
      if (bc.isCA())
      {
        if (bc.getPathLenConstraint() == null)
        {
          return new String[] { BASIC_CONSTRAINTS_CA + "None" };
        }
        else
        {
          return new String[] { BASIC_CONSTRAINTS_CA + bc.getPathLenConstraint().intValue() };
        }
      }
    }
    catch (IOException e)
    {
      LOGGER.log(Level.SEVERE, "Exception occurred while reading basic constraints", e);
      return new String[] { OidMap.get(oid.getId()), ByteArrayUtil.toHexString(ext.getExtnValue().getOctets(), ":") };
    }

    // Reached for end entities only. A read failure returns the raw hex above instead.
    return new String[] { BASIC_CONSTRAINTS_NO_CA };
  }

  /**
   * Builds the tree from the full Extension encoding (OID, optional critical flag, value), not
   * from the value alone.
   */
  public NASN1Primitive getObject()
    throws IOException
  {
    ASN1Primitive obj = ext.toASN1Primitive();

    return new NASN1Primitive(obj);
  }

  /**
   * Inner class: every node belongs to the NX509Extension that created it, and equality takes that
   * owner into account.
   */
  public class NASN1Primitive
  {
    public NASN1Primitive(ASN1Primitive obj)
      throws IOException
    {
      this.obj = obj;
      parseObject(obj);
    }

    public NASN1Primitive[] getChildren()
    {
      return children.toArray(new NASN1Primitive[children.size()]);
    }

    public String getValue()
    {
      return value;
    }

    public Class<?> getType()
    {
      return type;
    }

    public ASN1Primitive getObject()
    {
      return obj;
    }

    @Override
    public String toString()
    {
      return value != null ? value : "<null>";
    }

    /**
     * Null and ASN1Null inputs leave both type and value null. The branches are tested in order,
     * so the first matching type wins.
     */
    @SuppressWarnings("resource")
    private void parseObject(ASN1Primitive obj)
      throws IOException
    {
      if (obj == null)
      {
        return;
      }
      if (obj instanceof ASN1Null)
      {
        return;
      }

      type = obj.getClass();

      if (obj instanceof DERBitString)
      {
        // The bit string's int form is stored as lowercase hex; for example, intValue 160 is
        // stored as "a0".
        value = Integer.toHexString(((DERBitString) obj).intValue());
      }
      else if (obj instanceof ASN1String)
      {
        value = ((ASN1String) obj).getString();
      }
      else if (obj instanceof ASN1UTCTime)
      {
        value = ((ASN1UTCTime) obj).getTime();
      }
      else if (obj instanceof ASN1GeneralizedTime)
      {
        value = ((ASN1GeneralizedTime) obj).getTime();
      }
      else if (obj instanceof ASN1ObjectIdentifier)
      {
        // Stores the OID's mapped name, not its dotted form.
        value = OidMap.get(((ASN1ObjectIdentifier) obj).getId());
      }
      else if (obj instanceof ASN1Integer)
      {
        value = ((ASN1Integer) obj).getValue().toString();
      }
      else if (obj instanceof ASN1Boolean)
      {
        value = ((ASN1Boolean) obj).isTrue() ? "true" : "false";
      }
      else if (obj instanceof ASN1TaggedObject)
      {
        // A tagged object is unwrapped in place. Its content sets this node's value or children
        // directly, without adding an extra tree level.
        parseObject(((ASN1TaggedObject) obj).getObject());
      }
      else if (obj instanceof ASN1Sequence)
      {
        // Each element becomes a child node, and its parse runs immediately inside that child's
        // constructor.
        Enumeration<?> objs = ((ASN1Sequence) obj).getObjects();
        while (objs.hasMoreElements())
        {
          Object o = objs.nextElement();
          if (o instanceof ASN1Primitive)
          {
            children.add(new NASN1Primitive((ASN1Primitive) o));
          }
          else
          {
            children.add(new NASN1Primitive(((ASN1Encodable) o).toASN1Primitive()));
          }
        }
      }
      else if (obj instanceof ASN1Set)
      {
        Enumeration<?> objs = ((ASN1Set) obj).getObjects();
        while (objs.hasMoreElements())
        {
          Object o = objs.nextElement();
          if (o instanceof ASN1Object)
          {
            children.add(new NASN1Primitive((ASN1Primitive) o));
          }
          else
          {
            children.add(new NASN1Primitive(((ASN1Encodable) o).toASN1Primitive()));
          }
        }
      }
      else if (obj instanceof ASN1OctetString)
      {
        ASN1OctetString octObj = (ASN1OctetString) obj;
        byte[] octets = octObj.getOctets();
        // Treats the second byte as a short-form DER length. Example: octets 04 03 41 42 43 give
        // childSize 3, and 3+2 equals 5 bytes, so the octets are parsed as a nested OCTET STRING
        // whose text is "ABC".
        int childSize = octets.length > 1 ? octets[1] & 0xFF : 0;

        if (octets.length > 1 && (childSize + 2) == octets.length)
        {
          try
          {
            // If the nested parse throws, the exception is swallowed and the bytes are rendered as
            // text or hex below.
            ASN1InputStream aIn = new ASN1InputStream(octObj.getOctetStream());
            ASN1Primitive dobj = aIn.readObject();

            parseObject(dobj);

            try { aIn.close(); } catch (Exception e) {}
            
            return;
          }
          catch (Exception e)
          {
            // ignore, could be bad form, depending on object
          }
        }

        // Printable text is used only if every byte is printable. For example, {0x41, 0x00}
        // filters down to "A", whose length 1 differs from 2, so the value becomes hex instead.
        String str = calculateAscString(octets);

        if (str.length() != octets.length)
        {
          str = ByteArrayUtil.toHexString(octets, ":");
        }

        value = str;
      }
      else if (obj instanceof DERApplicationSpecific)
      {
        // Application-specific objects are shown as hex of their complete encoding, tag and length
        // included.
        value = ByteArrayUtil.toHexString(obj.getEncoded(), ":");
      }
      else
      {
        // An unknown type is logged with a full ASN.1 dump, and its node gets a placeholder value
        // rather than throwing.
        LOGGER.log(Level.WARNING,
          "Unrecognized object type '" + type.getName() + "' while parsing certificate object");
        LOGGER.log(Level.WARNING, "ASN1 Representation of object:\n" + ASN1Dump.dumpAsString(obj, true));
        value = "<unrecognized object: " + type.getName() + '>';
      }
    }

    /**
     * Keeps only bytes 0x20..0x7e. Java bytes are signed, so bytes of 0x80 and above are negative
     * and are dropped too.
     */
    private String calculateAscString(byte[] bytes)
    {
      StringBuilder buf = new StringBuilder();

      for (byte aByte : bytes)
      {
        if (aByte >= 0x20 && aByte <= 0x7e)
        {
          buf.append((char) aByte);
        }
      }

      return buf.toString();
    }

    /**
     * Combines the owning extension, the children list (hashed recursively), the ASN.1 object, the
     * type and the value, matching the fields that equals compares.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + (children == null ? 0 : children.hashCode());
      result = prime * result + (obj == null ? 0 : obj.hashCode());
      result = prime * result + (type == null ? 0 : type.hashCode());
      result = prime * result + (value == null ? 0 : value.hashCode());
      return result;
    }

    /**
     * Two nodes are equal only if they share an equal owner and all four fields match, with nulls
     * compared as equal to each other.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (!(obj instanceof NASN1Primitive))
      {
        return false;
      }
      NASN1Primitive other = (NASN1Primitive) obj;
      if (!getOuterType().equals(other.getOuterType()))
      {
        return false;
      }
      if (children == null)
      {
        if (other.children != null)
        {
          return false;
        }
      }
      else if (!children.equals(other.children))
      {
        return false;
      }
      if (this.obj == null)
      {
        if (other.obj != null)
        {
          return false;
        }
      }
      else if (!this.obj.equals(other.obj))
      {
        return false;
      }
      if (type == null)
      {
        if (other.type != null)
        {
          return false;
        }
      }
      else if (!type.equals(other.type))
      {
        return false;
      }
      if (value == null)
      {
        if (other.value != null)
        {
          return false;
        }
      }
      else if (!value.equals(other.value))
      {
        return false;
      }
      return true;
    }

    private NX509Extension getOuterType()
    {
      return NX509Extension.this;
    }

    /**
     * Set once by the constructor; getObject on the node returns this original, unwrapped
     * primitive.
     */
    private ASN1Primitive obj;
    /**
     * Filled only for sequences and sets, either directly or through a tagged wrapper; all other
     * nodes have an empty list.
     */
    private ArrayList<NASN1Primitive> children = new ArrayList<>();
    private String value = null;
    private Class<?> type;

  }

  /**
   * Only ext is hashed. oid and identifier both follow from it, so equals and hashCode stay
   * consistent.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((ext == null) ? 0 : ext.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof NX509Extension))
    {
      return false;
    }
    NX509Extension other = (NX509Extension) obj;
    if (ext == null)
    {
      if (other.ext != null)
      {
        return false;
      }
    }
    else if (!ext.equals(other.ext))
    {
      return false;
    }
    return true;
  }

  /**
   * A single logger shared by every instance and node.
   */
  private static final Logger LOGGER = Logger.getLogger("crypto");

  /**
   * May differ from the dotted OID. The first constructor looks it up by string id, the second by
   * the OID object.
   */
  private String identifier;
  private ASN1ObjectIdentifier oid;
  private Extension ext;

}
