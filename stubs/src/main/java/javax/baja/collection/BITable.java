// Stand-in for the host framework: a table of rows read through a cursor, such as the result of a
// query ord.
package javax.baja.collection;

import javax.baja.sys.BInterface;

public interface BITable<T>
  extends BInterface
{
  TableCursor<T> cursor();
}
