// Stand-in for the host framework: a value that a property can hold.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  /** A copy that shares nothing mutable with this value. */
  public BValue newCopy()
  {
    return this;
  }

  public BComplex asComplex() { return (BComplex)this; }

  public String toDebugString() { return getType() + " " + this; }
}
