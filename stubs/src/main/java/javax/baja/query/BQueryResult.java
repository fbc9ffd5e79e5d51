// Stand-in for the host framework: the result of a query ord.
package javax.baja.query;

import javax.baja.collection.TableCursor;
import javax.baja.tag.BIEntity;
import javax.baja.sys.BObject;

public abstract class BQueryResult
  extends BObject
{
  public abstract TableCursor<BIEntity> cursor();
}
