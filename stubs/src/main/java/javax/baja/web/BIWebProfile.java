// Stand-in for the host framework: a profile that decides how the station's web pages are written
// for a kind of client.
package javax.baja.web;

import javax.baja.sys.BInterface;

public interface BIWebProfile
  extends BInterface
{
}
