// Stand-in for the host framework: byte array helpers.
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  private ByteArrayUtil() {}

  /** Two hex digits a byte, with the separator between bytes: {1, -85} and ":" give "01:ab". */
  public static String toHexString(byte[] bytes, String separator)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < bytes.length; i++)
    {
      if (i > 0) b.append(separator);
      b.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
    }
    return b.toString();
  }
}
