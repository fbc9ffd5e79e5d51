// Stand-in for the host framework: the data bits of a serial line (the setting the code uses).
package javax.baja.serial;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraEnum(range = @Range("dataBits8"))
public final class BSerialDataBits
  extends BFrozenEnum
{
  public static final BSerialDataBits dataBits8 = new BSerialDataBits(0);

  private BSerialDataBits(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialDataBits.class);
}
