// Stand-in for the host framework: a value that reads as a numeric.
package javax.baja.sys;

public interface BINumeric
  extends BInterface
{
  Type TYPE = Sys.loadType(BINumeric.class);
}
