// Stand-in for the host framework: a device of a driver network.
package javax.baja.driver;

import javax.baja.sys.BComponent;

public abstract class BDevice
  extends BComponent
{
}
