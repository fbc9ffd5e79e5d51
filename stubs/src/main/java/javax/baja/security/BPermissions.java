// Stand-in for the host framework: what a user may do on a component, as operator or admin.
package javax.baja.security;

/**
 * Keeps only read and write bits; the framework's permissions also carry invoke rights.
 */
public final class BPermissions
{
  public static final int OPERATOR_READ = 0x01;
  public static final int OPERATOR_WRITE = 0x02;
  public static final int ADMIN_READ = 0x10;
  public static final int ADMIN_WRITE = 0x20;

  public static final BPermissions all = new BPermissions(OPERATOR_READ | OPERATOR_WRITE | ADMIN_READ | ADMIN_WRITE);
  public static final BPermissions none = new BPermissions(0);

  public static BPermissions make(int bits) { return new BPermissions(bits); }

  private BPermissions(int bits) { this.bits = bits; }

  public boolean hasOperatorRead() { return (bits & OPERATOR_READ) != 0; }
  public boolean hasOperatorWrite() { return (bits & OPERATOR_WRITE) != 0; }
  public boolean hasAdminRead() { return (bits & ADMIN_READ) != 0; }
  public boolean hasAdminWrite() { return (bits & ADMIN_WRITE) != 0; }

  private final int bits;
}
