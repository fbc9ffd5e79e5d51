// Stand-in for the host framework: marks the form factor a web view fits (Compact).
package javax.baja.web;

import javax.baja.sys.BInterface;

public interface BIFormFactorCompact
  extends BInterface
{
}
