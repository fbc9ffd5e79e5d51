// Stand-in for the host framework: a value that reads as a enum.
package javax.baja.sys;

public interface BIEnum
  extends BInterface
{
  Type TYPE = Sys.loadType(BIEnum.class);
}
