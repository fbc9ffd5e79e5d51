// Stand-in for the host framework: a module that is not installed.
package javax.baja.sys;

public class ModuleNotFoundException
  extends BajaRuntimeException
{
  public ModuleNotFoundException(String module) { super("Module not found: " + module); }
}
