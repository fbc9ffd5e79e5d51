// Stand-in for the host framework: a space of objects that ords navigate, such as a station's
// components.
package javax.baja.space;

import javax.baja.sys.BObject;

public abstract class BSpace
  extends BObject
{
}
