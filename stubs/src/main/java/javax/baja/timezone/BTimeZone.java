// Stand-in for the host framework: a time zone.
package javax.baja.timezone;

import java.time.ZoneId;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTimeZone
  extends BSimple
{
  /**
   * This stub offers only UTC; the real class also has other zones.
   */
  public static final BTimeZone UTC = new BTimeZone(ZoneId.of("UTC"));

  private BTimeZone(ZoneId zone) { this.zone = zone; }

  public String toString() { return zone.getId(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  private final ZoneId zone;
}
