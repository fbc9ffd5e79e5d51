// Stand-in for the host framework: a record of a numeric point's value.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A double value, default 0.0, which the constructor sets with timestamp and status.
 */
@javax.baja.nre.annotations.NiagaraType
public class BNumericTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, 0d, null);

  public BNumericTrendRecord() {}

  public BNumericTrendRecord(BAbsTime timestamp, double value, BStatus status)
  {
    setTimestamp(timestamp);
    setValue(value);
    setStatus(status);
  }

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public Property getValueProperty() { return value; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);
}
