// Stand-in for the host framework: the decoder of a bog document, <bajaObjectGraph version="...">
// around nested <p n="name" t="module:Type" v="value"> elements. An element without t sets a
// property that is already there (the top one decodes into the component given); one with t makes a value of that type, added when its parent
// has no property of that name. The registry's bog element converters see each element of their
// types before it is decoded and the value made from it afterwards.
package javax.baja.io;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.migration.BIBogElementConverter;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ValueDocDecoder
{
  /** Finds the type of a type spec. */
  public interface ITypeResolver
  {
    Type resolveType(String typeSpec);
  }

  /** Decodes the document's top component, into the one given when the top element names no type. */
  public static BComponent decode(InputStream in, BComponent into)
    throws Exception
  {
    XElem doc = XParser.make(in).parse();
    ValueDocDecoder decoder = new ValueDocDecoder(new Version(doc.get("version", "0")));
    return (BComponent)decoder.decode(doc.elems("p")[0], into);
  }

  private ValueDocDecoder(Version version)
  {
    this.version = version;
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(TypeInfo.make(BIBogElementConverter.class.getName())))
    {
      converters.add((BIBogElementConverter)t.getInstance());
    }
  }

  private BValue decode(XElem x, BValue current)
    throws Exception
  {
    String spec = x.get("t", null);
    List<BIBogElementConverter> applied = new ArrayList<>();
    for (BIBogElementConverter c : converters)
    {
      if (spec != null && c.getConvertTypes().contains(spec))
      {
        x = c.convertXElem(x, spec, version);
        applied.add(c);
      }
    }
    BValue value = spec == null ? current : (BValue)resolver.resolveType(spec).getInstance();
    if (value == null) throw new IllegalStateException("No property " + x.get("n", "") + " and no type to make it");
    String v = x.get("v", null);
    if (v != null) value = (BValue)((BSimple)value).decodeFromString(v);
    if (value instanceof BComplex complex)
    {
      if (root == null) root = (BComponent)complex;
      for (XElem kid : x.elems("p"))
      {
        String name = kid.get("n");
        BValue kidValue = decode(kid, complex.get(name));
        if (complex.getProperty(name) != null) complex.set(name, kidValue);
        else ((BComponent)complex).add(name, kidValue);
      }
      for (BIBogElementConverter c : applied) c.convertComplex(root, resolver, complex, version);
    }
    return value;
  }

  private final Version version;
  private final List<BIBogElementConverter> converters = new ArrayList<>();
  private final ITypeResolver resolver = Sys::getType;
  private BComponent root;
}
