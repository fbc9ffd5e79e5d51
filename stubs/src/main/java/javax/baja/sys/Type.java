// Stand-in for the host framework: the type of a framework class, named module:Name.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

public final class Type
{
  Type(Class<?> cls)
  {
    this.cls = cls;
    this.moduleName = moduleName(cls);
    this.typeName = typeName(cls);
  }

  public String getTypeName() { return typeName; }
  public BModule getModule() { return BModule.make(moduleName); }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(moduleName, typeName); }
  public Class<?> getTypeClass() { return cls; }
  public TypeInfo getTypeInfo() { return TypeInfo.make(cls.getName()); }

  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }
  public boolean is(TypeInfo t) { return t != null && t.is(this); }

  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean isComponent() { return BComponent.class.isAssignableFrom(cls); }
  public boolean isSimple() { return BSimple.class.isAssignableFrom(cls); }

  public Type getSuperType()
  {
    Class<?> s = cls.getSuperclass();
    return s == null || !BObject.class.isAssignableFrom(s) ? null : Sys.loadType(s);
  }

  /** The INSTANCE of a singleton, the DEFAULT of a simple, otherwise a new instance. */
  public BObject getInstance()
  {
    for (String name : new String[] { "INSTANCE", "DEFAULT" })
    {
      try
      {
        Field f = cls.getField(name);
        if (Modifier.isStatic(f.getModifiers()) && cls.isAssignableFrom(f.getType())) return (BObject)f.get(null);
      }
      catch (NoSuchFieldException ignore)
      {
      }
      catch (IllegalAccessException e)
      {
        throw new BajaRuntimeException(e.toString(), e);
      }
    }
    try
    {
      var ctor = cls.getDeclaredConstructor();
      ctor.setAccessible(true);
      return (BObject)ctor.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException("Cannot make an instance of " + this, e);
    }
  }

  public String toString() { return moduleName + ":" + typeName; }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /** Packages whose module is not the segment after com.tridium. or javax.baja. */
  private static final String[][] MODULES = {
    { "com.tridium.cloudLink.forge", "cloudLinkForge" },
    { "com.tridium.docdeveloper", "docDeveloper" },
    { "com.tridium.nd", "niagaraDriver" },
    { "com.tridium.rdb.mysql", "rdbMySQL" },
    { "com.tridium.rdb.oracle", "rdbOracle" },
    { "com.tridium.rdb.sqlserver", "rdbSqlServer" },
    { "com.tridium.rdb.hsqldb", "rdbHsqldb" },
    { "javax.baja.ui", "bajaui" },
    { "javax.baja.webeditors", "webEditors" },
    { "javax.baja.webchart", "webChart" },
  };

  /** The javax.baja packages of the core module "baja". */
  private static final List<String> BAJA = List.of("sys", "naming", "util", "security", "file", "registry",
    "license", "status", "category", "collection", "data", "io", "job", "nav", "space", "spy", "tag",
    "timezone", "user", "agent", "query", "role", "xml", "nre", "units");

  /**
   * This stub derives the module name from the package name alone, unlike the framework, which
   * takes it from the module the class was loaded from.
   */
  public static String moduleName(Class<?> cls)
  {
    String pkg = cls.getPackageName();
    for (String[] m : MODULES)
    {
      if (pkg.equals(m[0]) || pkg.startsWith(m[0] + ".")) return m[1];
    }
    String[] parts = pkg.split("\\.");
    if (parts.length > 2 && (pkg.startsWith("com.tridium.") || pkg.startsWith("javax.baja.")))
    {
      return pkg.startsWith("javax.baja.") && BAJA.contains(parts[2]) ? "baja" : parts[2];
    }
    return parts[parts.length - 1];
  }

  public static String typeName(Class<?> cls)
  {
    String n = cls.getSimpleName();
    if (n.isEmpty()) n = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
    return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

////////////////////////////////////////////////////////////////
// Frozen slots
////////////////////////////////////////////////////////////////

  /**
   * The static slots of the class and its bases, base first, named after their fields. A subclass
   * slot of the same name replaces the base slot in place: it changes the default, not the slots.
   */
  static List<Slot> frozenSlots(Class<?> cls)
  {
    List<Slot> cached = SLOTS.get(cls);
    if (cached != null) return cached;
    List<Slot> list = new ArrayList<>();
    boolean complete = true;
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = cls; c != null && c != BComplex.class; c = c.getSuperclass()) chain.add(0, c);
    for (Class<?> c : chain)
    {
      for (Field f : c.getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        Slot s;
        try
        {
          f.setAccessible(true);
          s = (Slot)f.get(null);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
          continue;
        }
        if (s == null) { complete = false; continue; }
        if (s.name == null) s.name = f.getName();
        int i = indexOf(list, s.name);
        if (i >= 0) list.set(i, s); else list.add(s);
      }
    }
    if (complete) SLOTS.put(cls, list);
    return list;
  }

  private static int indexOf(List<Slot> list, String name)
  {
    for (int i = 0; i < list.size(); i++) if (list.get(i).name.equals(name)) return i;
    return -1;
  }

  private static final Map<Class<?>, List<Slot>> SLOTS = new ConcurrentHashMap<>();

  private final Class<?> cls;
  private final String moduleName;
  private final String typeName;
}
