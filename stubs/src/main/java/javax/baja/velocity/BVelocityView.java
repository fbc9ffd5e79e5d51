// Stand-in for the host framework: a web view whose page is a Velocity template.
package javax.baja.velocity;

import javax.baja.sys.BObject;

public abstract class BVelocityView
  extends BObject
{
}
