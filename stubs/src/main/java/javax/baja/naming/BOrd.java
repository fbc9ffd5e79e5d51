// Stand-in for the host framework: an ord, a '|'-separated list of scheme:body queries naming an
// object. Resolved here: local:, station:, slot: (absolute or relative to the base component),
// file:^path (under the station home) and file:/path, service:module:Type, and module://module/path
// for a module's bog or palette file (the class path resource module/path), which resolves to the
// component tree it holds; other schemes by the registered ord scheme of that id. An absolute
// slot: path starts at the root of the tree the base component is in.
package javax.baja.naming;

import java.io.File;

import javax.baja.file.BDataFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s)
  {
    s = s.trim();
    return s.isEmpty() || s.equals("null") ? NULL : new BOrd(s);
  }

  public static BOrd make(BOrd base, String child)
  {
    return base.isNull() ? make(child) : make(base.ord + "|" + child);
  }

  public static BOrd make(BOrd base, BOrd child)
  {
    return make(base, child.ord);
  }

  private BOrd(String ord) { this.ord = ord; }

  public boolean isNull() { return this == NULL; }

  /** The scheme:body queries of this ord. */
  public String[] getQueries() { return isNull() ? new String[0] : ord.split("\\|"); }

  /** The queries of this ord, each split at its first colon into scheme and body (a file path for file:). */
  public OrdQuery[] parse()
  {
    String[] queries = getQueries();
    OrdQuery[] parsed = new OrdQuery[queries.length];
    for (int i = 0; i < queries.length; i++)
    {
      int colon = queries[i].indexOf(':');
      parsed[i] = colon < 0 ? new BasicQuery(queries[i], "")
        : queries[i].startsWith("file:") ? new javax.baja.file.FilePath(queries[i].substring(colon + 1))
        : new BasicQuery(queries[i].substring(0, colon), queries[i].substring(colon + 1));
    }
    return parsed;
  }

  public BObject get() { return resolve(null, null).get(); }
  public BObject get(BObject base) { return resolve(base, null).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new UnresolvedException("null ord");
    BObject target = base == null ? BLocalHost.INSTANCE : base;
    for (String q : getQueries())
    {
      int colon = q.indexOf(':');
      if (colon < 0) throw new UnresolvedException("No scheme in " + q);
      target = resolveQuery(target, q.substring(0, colon), q.substring(colon + 1));
    }
    return new OrdTarget(target);
  }

  private BObject resolveQuery(BObject base, String scheme, String body)
  {
    switch (scheme)
    {
      case "local":
        return BLocalHost.INSTANCE;
      case "station":
        if (Sys.getStation() == null) throw new UnresolvedException("No station is running");
        return Sys.getStation();
      case "slot":
        return resolveSlot(base, body);
      case "file":
        File f = body.startsWith("^") ? new File(Sys.getStationHome(), body.substring(1)) : new File(body);
        if (!f.exists()) throw new UnresolvedException("No file " + f);
        return (BObject)BDataFile.make(f);
      case "module":
        String resource = body.replaceFirst("^//", "");
        try (java.io.InputStream in = BOrd.class.getClassLoader().getResourceAsStream(resource))
        {
          if (in == null || !(resource.endsWith(".bog") || resource.endsWith(".palette"))) throw new UnresolvedException(ord);
          return javax.baja.io.ValueDocDecoder.decode(in, null);
        }
        catch (UnresolvedException e)
        {
          throw e;
        }
        catch (Exception e)
        {
          throw new UnresolvedException(ord + ": " + e);
        }
      case "service":
        Type type = Sys.getType(body);
        return Sys.getService(type);
      default:
        TypeInfo info = Sys.getRegistry().getOrdScheme(scheme);
        if (info == null) throw new UnresolvedException("Unknown ord scheme: " + scheme);
        BOrdScheme s = (BOrdScheme)info.getInstance();
        return s.resolve(new OrdTarget(base), s.parse(body)).get();
    }
  }

  private BObject resolveSlot(BObject base, String body)
  {
    BComponent c;
    if (body.startsWith("/") && base instanceof BComponent bc && !bc.isMounted())
    {
      javax.baja.sys.BComplex root = bc;
      while (root.getParent() != null) root = root.getParent();
      c = (BComponent)root;
    }
    else if (body.startsWith("/"))
    {
      BStation station = Sys.getStation();
      if (station == null) throw new UnresolvedException("No station is running");
      c = station;
    }
    else if (base instanceof BComponent bc)
    {
      c = bc;
    }
    else
    {
      throw new UnresolvedException("Relative slot path without a component base: " + body);
    }
    BObject obj = c;
    for (String name : SlotPath.make(body).getNames())
    {
      if (!(obj instanceof javax.baja.sys.BComplex cx)) throw new UnresolvedException(ord);
      obj = cx.get(name);
      if (obj == null) throw new UnresolvedException(ord);
    }
    return obj;
  }

  public String encodeToString() { return ord; }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BOrd b && b.ord.equals(ord); }
  public int hashCode() { return ord.hashCode(); }
  public String toString() { return ord; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;
}
