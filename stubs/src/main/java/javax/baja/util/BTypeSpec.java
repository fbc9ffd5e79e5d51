// Stand-in for the host framework: a type named by module:Name.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec
  extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("", "");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String moduleName, String typeName) { return new BTypeSpec(moduleName, typeName); }

  public static BTypeSpec make(String spec)
  {
    int colon = spec.indexOf(':');
    return colon < 0 ? NULL : new BTypeSpec(spec.substring(0, colon), spec.substring(colon + 1));
  }

  public static BTypeSpec make(Type type) { return make(type.toString()); }

  private BTypeSpec(String moduleName, String typeName)
  {
    this.moduleName = moduleName;
    this.typeName = typeName;
  }

  public String getModuleName() { return moduleName; }
  public String getTypeName() { return typeName; }
  public boolean isNull() { return moduleName.isEmpty(); }

  /** The type info of this spec: a registered type or a loaded framework type (e.g. baja:String). */
  public javax.baja.registry.TypeInfo getTypeInfo() { return getResolvedType().getTypeInfo(); }

  /** The type this spec names. */
  public Type getResolvedType() { return Sys.getType(toString()); }

  /** A new instance of the type this spec names. */
  public BObject getInstance() { return getResolvedType().getInstance(); }

  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BTypeSpec t && t.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }
  public String toString() { return isNull() ? "" : moduleName + ":" + typeName; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String moduleName;
  private final String typeName;
}
