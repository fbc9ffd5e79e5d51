// Stand-in for the host framework: a type the registry offers as an agent on other types.
package javax.baja.agent;

import javax.baja.sys.BInterface;

public interface BIAgent
  extends BInterface
{
}
