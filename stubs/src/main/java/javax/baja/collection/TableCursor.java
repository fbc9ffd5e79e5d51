// Stand-in for the host framework: a cursor over the rows of a table. next() moves to the next row
// and says whether there is one; get() is that row.
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.baja.sys.Context;

public interface TableCursor<T>
  extends Iterable<T>, AutoCloseable
{
  boolean next();

  T get();

  /** What the rows were read under, such as a count of them; null when nothing is said. */
  default Context getContext() { return null; }

  default void close() {}

  /** The rows not read yet. */
  default Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        if (!moved) { more = TableCursor.this.next(); moved = true; }
        return more;
      }

      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        moved = false;
        return get();
      }

      private boolean moved, more;
    };
  }

  default Stream<T> stream()
  {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
  }
}
