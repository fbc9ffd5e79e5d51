// Stand-in for the host framework: whether an alarm is acknowledged.
package javax.baja.alarm;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = { @Range("acked"), @Range("unacked"), @Range("ackPending") }, defaultValue = "unacked")
public final class BAckState
  extends BFrozenEnum
{
  public static final BAckState acked = new BAckState(0);
  public static final BAckState unacked = new BAckState(1);
  public static final BAckState ackPending = new BAckState(2);

  public static final BAckState DEFAULT = unacked;

  public static BAckState make(int ordinal) { return (BAckState)acked.getRange().get(ordinal, false); }
  public static BAckState make(String tag) { return (BAckState)acked.getRange().get(tag); }

  private BAckState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAckState.class);
}
