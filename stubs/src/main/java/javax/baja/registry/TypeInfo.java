// Stand-in for the host framework: what the registry knows of a type without starting its class.
package javax.baja.registry;

import java.lang.reflect.Modifier;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public final class TypeInfo
{
  public static TypeInfo make(String className) { return new TypeInfo(className); }

  private TypeInfo(String className) { this.className = className; }

  public String getTypeClassName() { return className; }

  public Class<?> getTypeClass()
  {
    try
    {
      return Class.forName(className, false, TypeInfo.class.getClassLoader());
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      throw new TypeNotFoundException(className);
    }
  }

  public String getModuleName() { return Type.moduleName(getTypeClass()); }
  public String getTypeName() { return Type.typeName(getTypeClass()); }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(getModuleName(), getTypeName()); }

  /** The loaded type (its class is initialized). */
  public Type getType()
  {
    try
    {
      return Sys.loadType(Class.forName(className, true, TypeInfo.class.getClassLoader()));
    }
    catch (ClassNotFoundException e)
    {
      throw new TypeNotFoundException(className);
    }
  }

  public BObject getInstance() { return getType().getInstance(); }

  public boolean is(TypeInfo t) { return t.getTypeClass().isAssignableFrom(getTypeClass()); }
  public boolean is(Type t) { return t.getTypeClass().isAssignableFrom(getTypeClass()); }

  public boolean isAbstract() { return Modifier.isAbstract(getTypeClass().getModifiers()); }
  public boolean isInterface() { return getTypeClass().isInterface(); }

  /** The icon its module's lexicon names under "<TypeName>.icon", else the standard object icon. */
  public BIcon getIcon()
  {
    String ord = getLexicon().get(getTypeName() + ".icon");
    return ord != null ? BIcon.make(ord) : BIcon.std("object.png");
  }

  /**
   * The context is ignored in this stub, so every caller gets the same icon, whereas the
   * framework's TypeInfo can take the icon from the lexicon of the context's language.
   */
  public BIcon getIcon(Context cx) { return getIcon(); }
  public Lexicon getLexicon() { return Lexicon.make(getModuleName()); }
  /**
   * The context is ignored in this stub, which always gives the module's lexicon from
   * Lexicon.make(module), whereas the framework picks the lexicon of the context's language.
   */
  public Lexicon getLexicon(Context cx) { return getLexicon(); }

  public boolean equals(Object o) { return o instanceof TypeInfo t && t.className.equals(className); }
  public int hashCode() { return className.hashCode(); }
  public String toString() { return getTypeSpec().toString(); }

  private final String className;
}
