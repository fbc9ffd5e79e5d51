// Stand-in for the host framework: an immutable set of named values describing a slot or value.
package javax.baja.sys;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class BFacets
  extends BSimple
  implements Context
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String MULTI_LINE = "multiLine";
  public static final String SECURITY = "security";
  public static final String TARGET_TYPE = "targetType";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String UX_FIELD_EDITOR = "uxFieldEditor";

  public static final BFacets NULL = new BFacets(new TreeMap<>());
  public static final BFacets DEFAULT = NULL;

  public static BFacets make(String key, BValue value) { return make(NULL, key, value); }
  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }
  public static BFacets make(String key, long value) { return make(key, BLong.make(value)); }
  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }
  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }
  public static BFacets make(String k1, BValue v1, String k2, BValue v2) { return make(make(k1, v1), k2, v2); }
  public static BFacets make(String k1, BValue v1, String k2, BValue v2, String k3, BValue v3) { return make(make(k1, v1, k2, v2), k3, v3); }

  public static BFacets make(String[] keys, BValue[] values)
  {
    BFacets f = NULL;
    for (int i = 0; i < keys.length; i++) f = make(f, keys[i], values[i]);
    return f;
  }

  /** The facets with one value added or replaced. */
  public static BFacets make(BFacets base, String key, BValue value)
  {
    TreeMap<String, BValue> map = new TreeMap<>(base == null ? NULL.map : base.map);
    map.put(key, value);
    return new BFacets(map);
  }

  /** The union of both; the second wins where both hold a key. */
  public static BFacets make(BFacets a, BFacets b)
  {
    TreeMap<String, BValue> map = new TreeMap<>(a == null ? NULL.map : a.map);
    if (b != null) map.putAll(b.map);
    return new BFacets(map);
  }

  /** Decodes what encodeToString gives: key=value pairs separated by '|', each value a string. */
  public static BFacets make(String encoded) throws java.io.IOException
  {
    BFacets f = NULL;
    for (String pair : encoded.isEmpty() ? new String[0] : encoded.split("\\|"))
    {
      int eq = pair.indexOf('=');
      if (eq <= 0) throw new java.io.IOException("Invalid facets: " + encoded);
      // This stub decodes every value as a BString and encodes values with toString and no type
      // code. A value stored as a BInteger or BBoolean therefore reads back as text, and geti or
      // getb on it return the default. Niagara's facet encoding instead prefixes each value with a
      // type code, so each value decodes back to its own type.
      f = make(f, pair.substring(0, eq), BString.make(pair.substring(eq + 1)));
    }
    return f;
  }

  public static BFacets makeInt(int min, int max)
  {
    return make(MIN, BInteger.make(min), MAX, BInteger.make(max));
  }

  private BFacets(TreeMap<String, BValue> map) { this.map = map; }

  public BValue get(String key) { return map.get(key); }

  public BValue get(String key, BValue def)
  {
    BValue v = map.get(key);
    return v == null ? def : v;
  }

  public String gets(String key, String def)
  {
    BValue v = map.get(key);
    return v == null ? def : v.toString();
  }

  public int geti(String key, int def)
  {
    BValue v = map.get(key);
    return v instanceof BNumber n ? (int)n.getNumeric() : def;
  }

  public boolean getb(String key, boolean def)
  {
    BValue v = map.get(key);
    return v instanceof BBoolean b ? b.getBoolean() : def;
  }

  public String[] list() { return map.keySet().toArray(new String[0]); }
  public Map<String, BValue> toMap() { return Collections.unmodifiableMap(map); }
  public boolean isNull() { return map.isEmpty(); }

  /** Facets given as a context carry themselves. */
  public BFacets getFacets() { return this; }

  /** key=value pairs separated by '|'. */
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BValue> e : map.entrySet())
    {
      if (s.length() > 0) s.append('|');
      s.append(e.getKey()).append('=').append(e.getValue());
    }
    return s.toString();
  }

  public boolean equals(Object o) { return o instanceof BFacets f && f.map.equals(map); }
  public int hashCode() { return map.hashCode(); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final TreeMap<String, BValue> map;
}
