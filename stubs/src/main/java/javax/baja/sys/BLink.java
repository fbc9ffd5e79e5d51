// Stand-in for the host framework: a link from a slot of a source component to a slot of the
// component holding the link.
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);

  public BLink() {}

  public BLink(BOrd source, String sourceSlot, String targetSlot)
  {
    set(sourceOrd, source, null);
    setString(sourceSlotName, sourceSlot, null);
    setString(targetSlotName, targetSlot, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);
}
