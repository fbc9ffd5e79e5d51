// Stand-in for the host framework: raises, returns to normal and acknowledges the alarms of one
// source. There is no alarm service here: the source's open alarms are kept in memory.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.util.BUuid;

public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  /** The default alarm class asks an acknowledgement for every transition. */
  public boolean isAckRequired(BSourceState state)
  {
    return true;
  }

  public BAlarmRecord newOffnormalAlarm(BFacets alarmData)
  {
    BAlarmRecord record = new BAlarmRecord();
    record.setUuid(BUuid.make());
    record.setTimestamp(BAbsTime.now());
    if (source instanceof BComponent)
    {
      record.setSource(((BComponent)source).getAbsoluteOrd());
    }
    record.setAlarmClass(info.getAlarmClass());
    record.setSourceState(BSourceState.offnormal);
    record.setAckRequired(isAckRequired(BSourceState.offnormal));
    record.setAlarmData(alarmData);
    synchronized (alarms)
    {
      alarms.add(record);
    }
    return record;
  }

  /** The open alarms return to normal; one both normal and acknowledged is closed. */
  public void toNormal(BFacets alarmData)
  {
    synchronized (alarms)
    {
      for (BAlarmRecord record : alarms)
      {
        record.setSourceState(BSourceState.normal);
        record.setNormalTime(BAbsTime.now());
        if (alarmData != null)
        {
          record.setAlarmData(BFacets.make(record.getAlarmData(), alarmData));
        }
      }
      alarms.removeIf(r -> r.getAckState() == BAckState.acked);
    }
  }

  /** Acknowledges the open alarm of the request's uuid; false when there is none. */
  public boolean ackAlarm(BAlarmRecord ackRequest)
  {
    synchronized (alarms)
    {
      for (BAlarmRecord record : alarms)
      {
        if (record.getUuid().toString().equals(ackRequest.getUuid().toString()))
        {
          record.setAckState(BAckState.acked);
          record.setAckTime(BAbsTime.now());
          alarms.removeIf(r -> r.getSourceState() == BSourceState.normal && r.getAckState() == BAckState.acked);
          return true;
        }
      }
    }
    return false;
  }

  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private final List<BAlarmRecord> alarms = new ArrayList<>();
}
