// Stand-in for the host framework: a history that cannot be read or written.
package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

public class HistoryException
  extends BajaRuntimeException
{
  public HistoryException(String msg) { super(msg); }
}
