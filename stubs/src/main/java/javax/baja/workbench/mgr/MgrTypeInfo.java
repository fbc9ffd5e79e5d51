// Stand-in for the host framework's desktop UI: a type a manager offers to create.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public class MgrTypeInfo
{
  public static MgrTypeInfo[] makeArray(Type... types)
  {
    MgrTypeInfo[] result = new MgrTypeInfo[types.length];
    for (int i = 0; i < types.length; i++) result[i] = new MgrTypeInfo(types[i]);
    return result;
  }

  protected MgrTypeInfo(Type type) { this.type = type; }

  public Type getType() { return type; }

  public BComponent newInstance() { return (BComponent)type.getInstance(); }

  public String toString() { return type.toString(); }

  private final Type type;
}
