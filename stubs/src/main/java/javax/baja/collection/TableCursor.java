// Stand-in for the host framework: a cursor over the rows of a table.
package javax.baja.collection;

public interface TableCursor<T>
  extends Iterable<T>, AutoCloseable
{
  default void close() {}
}
