// Stand-in for the host framework: an XML element with its attributes in order and a content of
// child elements and text. XParser reads it, XWriter writes it.
package javax.baja.xml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class XElem
{
  public XElem(String name)
  {
    this.name = name;
  }

  public String name() { return name; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Sets the attribute, replacing the value of the first one of that name. */
  public XElem setAttr(String name, String value)
  {
    int i = attrNames.indexOf(name);
    if (i < 0) return addAttr(name, value);
    attrValues.set(i, value);
    return this;
  }

  /** Adds the attribute after the others. A null value is kept but not written. */
  public XElem addAttr(String name, String value)
  {
    attrNames.add(name);
    attrValues.add(value);
    return this;
  }

  /** The value of the attribute; a missing one throws NoSuchElementException. */
  public String get(String name)
  {
    int i = attrNames.indexOf(name);
    if (i < 0) throw new NoSuchElementException("Missing attribute " + name + " in <" + this.name + ">");
    return attrValues.get(i);
  }

  public String get(String name, String def)
  {
    int i = attrNames.indexOf(name);
    return i < 0 ? def : attrValues.get(i);
  }

  public int geti(String name, int def)
  {
    String value = get(name, null);
    return value == null ? def : Integer.parseInt(value.trim());
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /** Appends the element, which must not have a parent yet. */
  public XElem addContent(XElem child)
  {
    if (child.parent != null) throw new IllegalStateException("<" + child.name + "> already has a parent");
    child.parent = this;
    content.add(child);
    return this;
  }

  public XElem removeContent(XElem child)
  {
    if (content.remove(child)) child.parent = null;
    return this;
  }

  public XElem addText(String text)
  {
    content.add(text);
    return this;
  }

  /** The text of this element, its child elements left out. */
  public String string()
  {
    StringBuilder s = new StringBuilder();
    for (Object c : content)
      if (c instanceof String) s.append(c);
    return s.toString();
  }

  /** The first child element of that name, or null. */
  public XElem elem(String name)
  {
    for (Object c : content)
      if (c instanceof XElem && ((XElem)c).name.equals(name)) return (XElem)c;
    return null;
  }

  public XElem[] elems()
  {
    return elems(null);
  }

  /** The child elements of that name, in order; all of them for a null name. */
  public XElem[] elems(String name)
  {
    List<XElem> list = new ArrayList<>();
    for (Object c : content)
      if (c instanceof XElem && (name == null || ((XElem)c).name.equals(name))) list.add((XElem)c);
    return list.toArray(new XElem[0]);
  }

  /** A deep copy without a parent. */
  public XElem copy()
  {
    XElem copy = new XElem(name);
    copy.attrNames.addAll(attrNames);
    copy.attrValues.addAll(attrValues);
    for (Object c : content)
    {
      if (c instanceof XElem) copy.addContent(((XElem)c).copy());
      else copy.addText((String)c);
    }
    return copy;
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  public void write(XWriter out)
    throws IOException
  {
    write(out, 0);
    out.write('\n');
    out.flush();
  }

  /** Writes the prolog and this element to the file. */
  public void write(File file)
    throws IOException
  {
    try (XWriter out = new XWriter(file))
    {
      out.prolog();
      write(out);
    }
  }

  /** Prints this element to standard output. */
  public void dump()
  {
    try
    {
      write(new XWriter(System.out));
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private void write(XWriter out, int indent)
    throws IOException
  {
    out.indent(indent).w('<').w(name);
    for (int i = 0; i < attrNames.size(); i++)
      if (attrValues.get(i) != null)
        out.w(' ').w(attrNames.get(i)).w("=\"").safe(attrValues.get(i)).w('"');
    if (content.isEmpty())
    {
      out.w("/>");
      return;
    }
    out.w('>');
    // Text is written as it stands; only an element of elements alone gets new lines and indents.
    boolean hasText = content.stream().anyMatch(c -> c instanceof String);
    for (Object c : content)
    {
      if (c instanceof String) out.safe((String)c);
      else if (hasText) ((XElem)c).write(out, 0);
      else
      {
        out.w('\n');
        ((XElem)c).write(out, indent + 1);
      }
    }
    if (!hasText) out.w('\n').indent(indent);
    out.w("</").w(name).w('>');
  }

  @Override
  public String toString()
  {
    return "<" + name + ">";
  }

  private final String name;
  private XElem parent;
  private final List<String> attrNames = new ArrayList<>();
  private final List<String> attrValues = new ArrayList<>();
  private final List<Object> content = new ArrayList<>();
}
