// Stand-in for the host framework: a value that reads as a boolean.
package javax.baja.sys;

public interface BIBoolean
  extends BInterface
{
  Type TYPE = Sys.loadType(BIBoolean.class);
}
