// Stand-in for the host framework: a random unique id.
package javax.baja.util;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid
  extends BSimple
{
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  /** The 16 bytes in 22 characters of base 64, with '*' and '$' in place of '+' and '/'. */
  public String toCompactString()
  {
    ByteBuffer b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    return Base64.getEncoder().withoutPadding().encodeToString(b.array()).replace('+', '*').replace('/', '$');
  }

  public String toString() { return uuid.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
