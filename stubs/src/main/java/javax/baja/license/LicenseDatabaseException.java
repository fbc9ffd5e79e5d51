// Stand-in for the host framework: the licence database cannot be read.
package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

public class LicenseDatabaseException
  extends BajaRuntimeException
{
}
