// Stand-in for the host framework: what every framework object answers.
package javax.baja.sys;

public interface BIObject
{
  Type getType();

  /** This object as the given class. */
  default <T> T as(Class<T> cls)
  {
    return cls.cast(this);
  }
}
