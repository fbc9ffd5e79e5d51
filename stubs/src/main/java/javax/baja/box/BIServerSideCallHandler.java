// Stand-in for the host framework: an agent whose public methods a BajaScript client calls by
// name as (component, argument, context).
package javax.baja.box;

import javax.baja.sys.BInterface;

public interface BIServerSideCallHandler
  extends BInterface
{
}
