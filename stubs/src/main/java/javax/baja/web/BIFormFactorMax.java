// Stand-in for the host framework: marks the form factor a web view fits (Max).
package javax.baja.web;

import javax.baja.sys.BInterface;

public interface BIFormFactorMax
  extends BInterface
{
}
