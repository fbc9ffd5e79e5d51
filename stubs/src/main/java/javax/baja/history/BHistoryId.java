// Stand-in for the host framework: the id of a history, /<device>/<history>. A shorthand id
// ^<history> names a history of the device it is used under.
package javax.baja.history;

import javax.baja.naming.SyntaxException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId
  extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId(null, "");
  public static final BHistoryId DEFAULT = NULL;

  public static BHistoryId make(String deviceName, String historyName) { return new BHistoryId(deviceName, historyName); }

  /** Parses /device/history, ^history or "" (the null id). */
  public static BHistoryId make(String id)
  {
    if (id.isEmpty()) return NULL;
    if (id.startsWith("^") && id.length() > 1 && id.indexOf('/') < 0) return new BHistoryId(null, id.substring(1));
    String[] parts = id.split("/", -1);
    if (parts.length != 3 || !parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
      throw new SyntaxException("Invalid history id: " + id);
    return new BHistoryId(parts[1], parts[2]);
  }

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  public String getDeviceName() { return deviceName; }
  public String getHistoryName() { return historyName; }
  public boolean isNull() { return historyName.isEmpty(); }
  public boolean isShorthand() { return deviceName == null && !isNull(); }

  /** The full id of a shorthand id under the device; a full id is returned as it is. */
  public BHistoryId fromShorthand(String device) { return isShorthand() ? make(device, historyName) : this; }

  public String encodeToString() { return isNull() ? "" : isShorthand() ? "^" + historyName : "/" + deviceName + "/" + historyName; }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BHistoryId h && h.encodeToString().equals(encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  private final String deviceName;
  private final String historyName;
}
