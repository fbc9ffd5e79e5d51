// Stand-in for the host framework: the state of a job.
package javax.baja.job;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * States keep ordinals unknown 0 to failed 4; isComplete tests ordinal at least 2, so order
 * matters.
 */
@NiagaraEnum(range = { @Range("unknown"), @Range("running"), @Range("canceled"), @Range("success"), @Range("failed") })
public final class BJobState
  extends BFrozenEnum
{
  public static final BJobState unknown = new BJobState(0);
  public static final BJobState running = new BJobState(1);
  public static final BJobState canceled = new BJobState(2);
  public static final BJobState success = new BJobState(3);
  public static final BJobState failed = new BJobState(4);

  private BJobState(int ordinal) { super(ordinal); }

  /** Canceled, success or failed. */
  public boolean isComplete() { return getOrdinal() >= 2; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);
}
