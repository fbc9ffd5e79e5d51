// Stand-in for the host framework: a session with a station, such as a Fox connection.
package javax.baja.naming;

import javax.baja.sys.BInterface;

public interface BISession
  extends BInterface
{
}
