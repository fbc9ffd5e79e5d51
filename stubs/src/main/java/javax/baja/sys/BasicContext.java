// Stand-in for the host framework: a plain call context.
package javax.baja.sys;

public class BasicContext
  implements Context
{
  public BasicContext() {}
}
