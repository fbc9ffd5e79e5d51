// Stand-in for the host framework: BACnet property identifiers (the one the code uses).
package javax.baja.bacnet.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Only presentValue exists in this stub; the framework's enum lists the standard's identifiers.
 */
@NiagaraEnum(range = @Range(value = "presentValue", ordinal = 85))
public final class BBacnetPropertyIdentifier
  extends BFrozenEnum
{
  public static final BBacnetPropertyIdentifier presentValue = new BBacnetPropertyIdentifier(85);

  private BBacnetPropertyIdentifier(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPropertyIdentifier.class);
}
