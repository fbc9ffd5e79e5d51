// Stand-in for the host framework: a module, known by name.
package javax.baja.sys;

public final class BModule
{
  public static BModule make(String name) { return new BModule(name); }

  private BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }

  public boolean equals(Object o) { return o instanceof BModule m && m.name.equals(name); }
  public int hashCode() { return name.hashCode(); }
  public String toString() { return name; }

  private final String name;
}
