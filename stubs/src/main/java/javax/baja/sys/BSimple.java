// Stand-in for the host framework: an immutable value with a string encoding.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple
  extends BValue
  implements javax.baja.data.BIDataValue
{
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public String encodeToString()
    throws IOException
  {
    return toString();
  }

  /** A value of this simple's type decoded from its string encoding. */
  public BObject decodeFromString(String s)
    throws IOException
  {
    throw new IOException("Cannot decode " + getType() + " from \"" + s + "\"");
  }

  public String toString(Context cx)
  {
    return toString();
  }
}
