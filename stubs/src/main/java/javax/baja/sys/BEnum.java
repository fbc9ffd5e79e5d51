// Stand-in for the host framework: a value that is one member of a range of ordinals and tags.
package javax.baja.sys;

public abstract class BEnum
  extends BSimple
  implements BIEnum
{
  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx)
  {
    return javax.baja.nre.util.TextUtil.toFriendly(getTag());
  }

  public String encodeToString() { return getTag(); }

  public BObject decodeFromString(String s) { return getRange().get(s); }

  public String toString() { return getTag(); }
}
