// Stand-in for the host framework: the state of an alarm source.
package javax.baja.alarm;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = { @Range("normal"), @Range("offnormal"), @Range("fault"), @Range("alert") }, defaultValue = "normal")
public final class BSourceState
  extends BFrozenEnum
{
  public static final BSourceState normal = new BSourceState(0);
  public static final BSourceState offnormal = new BSourceState(1);
  public static final BSourceState fault = new BSourceState(2);
  public static final BSourceState alert = new BSourceState(3);

  public static final BSourceState DEFAULT = normal;

  public static BSourceState make(int ordinal) { return (BSourceState)normal.getRange().get(ordinal, false); }
  public static BSourceState make(String tag) { return (BSourceState)normal.getRange().get(tag); }

  private BSourceState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceState.class);
}
