// Stand-in for the host framework: walks the components of a tree, the root first, each parent
// before its children. Made with a type, it does not walk below the components of that type.
package com.tridium.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Type;

public class ComponentTreeCursor
  implements AutoCloseable
{
  public ComponentTreeCursor(BComponent root, Context cx) { this(root, null, cx); }

  public ComponentTreeCursor(BComponent root, Type leafType, Context cx)
  {
    this.leafType = leafType;
    pending.push(Arrays.asList(root).iterator());
  }

  /** Moves to the next component; false at the end. */
  public boolean next()
  {
    if (closed) throw new CursorException("Cursor closed");
    while (!pending.isEmpty())
    {
      Iterator<BComponent> it = pending.peek();
      if (!it.hasNext())
      {
        pending.pop();
        continue;
      }
      current = it.next();
      if (leafType == null || !current.getType().is(leafType))
      {
        pending.push(Arrays.asList(current.getChildren(BComponent.class)).iterator());
      }
      return true;
    }
    current = null;
    return false;
  }

  /** Moves to the next component of the class; false at the end. */
  public boolean next(Class<?> cls)
  {
    while (next())
    {
      if (cls.isInstance(current)) return true;
    }
    return false;
  }

  public BValue get() { return current; }

  public void close() { closed = true; }

  private final Type leafType;
  private final Deque<Iterator<BComponent>> pending = new ArrayDeque<>();
  private BComponent current;
  private boolean closed;
}
