// Stand-in for the host framework: a framework object that can carry tags.
package javax.baja.tag;

import javax.baja.sys.BInterface;

public interface BIEntity
  extends BInterface, Entity
{
  Tags tags();
}
