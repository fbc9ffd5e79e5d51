// Stand-in for the host framework: a numeric value.
package javax.baja.sys;

public abstract class BNumber
  extends BSimple
  implements BINumeric
{
  public abstract double getNumeric();
}
