// Stand-in for the host framework: walks the slots of a complex in order.
package javax.baja.sys;

import java.util.Iterator;
import java.util.List;

public class SlotCursor<T extends Slot>
  implements AutoCloseable, Iterable<T>
{
  SlotCursor(BComplex owner, Class<T> cls)
  {
    this.owner = owner;
    this.slots = owner.slotsOf(cls);
  }

  public boolean next()
  {
    return ++index < slots.size();
  }

  /** Moves to the next slot whose value is an instance of the class. */
  public boolean next(Class<?> cls)
  {
    while (next())
    {
      if (cls.isInstance(get())) return true;
    }
    return false;
  }

  public boolean nextComponent() { return next(BComponent.class); }

  public T slot() { return slots.get(index); }

  public BValue get()
  {
    T s = slot();
    return s instanceof Property p ? owner.get(p) : null;
  }

  public Iterator<T> iterator() { return slots.subList(index + 1, slots.size()).iterator(); }

  public void close() {}

  private final BComplex owner;
  private final List<T> slots;
  private int index = -1;
}
