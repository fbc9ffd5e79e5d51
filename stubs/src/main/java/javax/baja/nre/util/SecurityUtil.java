// Stand-in for the host framework: security helpers.
package javax.baja.nre.util;

public final class SecurityUtil
{
  private SecurityUtil() {}

  /** The bytes as lower-case hex characters. */
  public static char[] toHexChars(byte[] bytes)
  {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++)
    {
      chars[2 * i] = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
      chars[2 * i + 1] = Character.forDigit(bytes[i] & 0xF, 16);
    }
    return chars;
  }
}
