// Stand-in for the host framework: a component in the station tree. Components added under a
// running parent are started; actions run the class's do<Name> method (an async action through
// post, by default on a worker thread); topics reach subscribers; tags are its properties named by
// the escaped tag id.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;

public class BComponent
  extends BComplex
  implements javax.baja.tag.BIEntity, BIPropertyContainer, javax.baja.nav.BINavNode
{
  /** The component's tags: its direct tags and those the tag dictionaries imply. */
  public javax.baja.tag.Tags tags() { return new com.tridium.sys.tag.ComponentTags(this); }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  /**
   * Adds a dynamic property. A null name picks the type name; a name ending in '?' gets a number
   * appended when it is taken.
   */
  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (name == null || name.endsWith("?"))
    {
      String base = name == null ? value.getType().getTypeName() : name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; slots().containsKey(name); i++) name = base + i;
    }
    if (slots().containsKey(name)) throw new IllegalArgumentException("Duplicate slot name: " + name);
    if (value instanceof BComplex c && c.parent != null) throw new IllegalStateException("Value already parented: " + c.getName());
    if (value instanceof javax.baja.util.BIRestrictedComponent r) r.checkParentForRestrictedComponent(this, cx);
    if (value instanceof BComponent child)
    {
      if (!child.isParentLegal(this))
        throw new IllegalParentException("baja", "IllegalParentException", new Object[] { child.getType(), getType() });
      if (!isChildLegal(child))
        throw new IllegalChildException("baja", "IllegalChildException", new Object[] { getType(), child.getType() });
    }
    Property p = addSlot(name, value, flags, facets);
    if (value instanceof BComponent child && isRunning()) child.startTree();
    if (isRunning()) added(p, cx);
    return p;
  }

  public void remove(String name) { remove(getProperty(name), null); }
  public void remove(Property p) { remove(p, null); }
  public void remove(BComponent child) { remove(child.getPropertyInParent(), null); }

  public void remove(Property p, Context cx)
  {
    if (p == null || !p.isDynamic()) throw new IllegalArgumentException("Not a dynamic property: " + p);
    Entry e = slots().remove(p.getName());
    if (e == null) throw new IllegalArgumentException("No slot \"" + p.getName() + "\"");
    if (e.value instanceof BComplex c) c.unparent();
    if (isRunning()) removed(p, e.value, cx);
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }

  public void rename(Property p, String newName, Context cx) { renameSlot(p, newName); }

////////////////////////////////////////////////////////////////
// Hooks
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void descendantsStopped() throws Exception {}
  public void stationStarted() throws Exception {}

  public void changed(Property p, Context cx) {}
  public void added(Property p, Context cx) {}
  public void removed(Property p, BValue oldValue, Context cx) {}

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  /** True when the component is in a station's tree. */
  public boolean isMounted()
  {
    BComplex c = this;
    while (c.getParent() != null) c = c.getParent();
    return c instanceof BStation;
  }

  /** Starts the services in this subtree (serviceStarted), then the components in it. */
  void startTree()
  {
    if (running) return;
    for (BComponent c : tree())
    {
      if (c instanceof BIService s) c.call("serviceStarted", s::serviceStarted);
    }
    startComponents();
  }

  /** started, then the children, then descendantsStarted. */
  private void startComponents()
  {
    if (running) return;
    running = true;
    call("started", this::started);
    for (BComponent kid : getChildren(BComponent.class)) kid.startComponents();
    call("descendantsStarted", this::descendantsStarted);
  }

  /** Stops the components in this subtree, then its services (serviceStopped). */
  void stopTree()
  {
    if (!running) return;
    List<BComponent> tree = tree();
    stopComponents();
    for (BComponent c : tree)
    {
      if (c instanceof BIService s) c.call("serviceStopped", s::serviceStopped);
    }
  }

  private void stopComponents()
  {
    if (!running) return;
    call("stopped", this::stopped);
    for (BComponent kid : getChildren(BComponent.class)) kid.stopComponents();
    call("descendantsStopped", this::descendantsStopped);
    running = false;
  }

  interface Hook { void run() throws Exception; }

  void call(String hook, Hook h)
  {
    try
    {
      h.run();
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Exception in " + hook + " of " + getSlotPath(), e);
    }
  }

  /** This component and every component below it, in tree order. */
  List<BComponent> tree()
  {
    List<BComponent> list = new ArrayList<>();
    list.add(this);
    for (BComponent kid : getChildren(BComponent.class)) list.addAll(kid.tree());
    return list;
  }

  /** The categories of this component (none here); the applied ones are those that count. */
  public javax.baja.category.BCategoryMask getCategoryMask() { return javax.baja.category.BCategoryMask.NULL; }
  public javax.baja.category.BCategoryMask getAppliedCategoryMask() { return getCategoryMask(); }

  /** What the context's user may do here: a call with no user is the system's and may do all. */
  public javax.baja.security.BPermissions getPermissions(Context cx)
  {
    if (cx == null || cx.getUser() == null || cx.getUser().isSuperUser()) return javax.baja.security.BPermissions.all;
    return javax.baja.security.BPermissions.none;
  }

  /** Writes the component's diagnostics. */
  public void spy(javax.baja.spy.SpyWriter out) throws Exception
  {
    out.startProps(getType().toString());
    for (Property p : getPropertiesArray()) out.prop(p.getName(), get(p));
    out.endProps();
  }

  public void lease() {}
  public void lease(int depth) {}

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Runs the action now, or posts an async action and gives null. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (arg == null) arg = action.getParameterDefault();
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  /** Runs an async action later: by default on a worker thread. */
  public javax.baja.util.IFuture post(Action action, BValue arg, Context cx)
  {
    ASYNC.execute(() ->
    {
      try
      {
        doInvoke(action, arg, cx);
      }
      catch (RuntimeException e)
      {
        LOG.log(Level.SEVERE, "Exception in action " + action.getName() + " of " + getSlotPath(), e);
      }
    });
    return null;
  }

  /** Runs do<ActionName>(arg, cx), do<ActionName>(arg), do<ActionName>(cx) or do<ActionName>(). */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    String name = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        if (!m.getName().equals(name)) continue;
        Class<?>[] pt = m.getParameterTypes();
        Object[] args;
        if (pt.length == 2 && Context.class.isAssignableFrom(pt[1])) args = new Object[] { arg, cx };
        else if (pt.length == 1 && Context.class.isAssignableFrom(pt[0])) args = new Object[] { cx };
        else if (pt.length == 1) args = new Object[] { arg };
        else if (pt.length == 0) args = new Object[0];
        else continue;
        try
        {
          m.setAccessible(true);
          return (BValue)m.invoke(this, args);
        }
        catch (InvocationTargetException e)
        {
          Throwable t = e.getCause();
          if (t instanceof RuntimeException re) throw re;
          if (t instanceof Error err) throw err;
          throw new BajaRuntimeException(t.toString(), t);
        }
        catch (IllegalAccessException e)
        {
          throw new BajaRuntimeException(e.toString(), e);
        }
      }
    }
    throw new BajaRuntimeException("No method " + name + " on " + getType());
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    BComponentEvent ev = new BComponentEvent(this, topic, event, cx);
    for (Subscriber s : subscribers) s.event(ev);
  }

  /**
   * Adds a link named name from the source's topic to this component's action: each event the
   * source fires on the topic invokes the action here (with the event, when the action takes one).
   */
  public BLink linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    BLink link = new BLink(source.getAbsoluteOrd(), sourceSlot.getName(), targetSlot.getName());
    add(name, link);
    new Subscriber()
    {
      public void event(BComponentEvent e)
      {
        Action action = (Action)targetSlot;
        if (e.getSlot() == sourceSlot) invoke(action, action.getParameterDefault() == null ? null : e.getValue(), e.getContext());
      }
    }.subscribe(source);
    return link;
  }

  void subscribe(Subscriber s) { subscribers.add(s); }
  void unsubscribe(Subscriber s) { subscribers.remove(s); }

////////////////////////////////////////////////////////////////
// Naming
////////////////////////////////////////////////////////////////

  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    BComplex c = this;
    while (c.getParent() != null)
    {
      names.add(0, c.getName());
      c = c.getParent();
    }
    return SlotPath.make(names);
  }

  /** station:|slot:/path for a mounted component. */
  public BOrd getAbsoluteOrd()
  {
    return BOrd.make("station:|" + getSlotPath());
  }

  public BOrd getNavOrd() { return getAbsoluteOrd(); }
  public BOrd getOrdInSession() { return getAbsoluteOrd(); }

  public String toString() { return getType() + " " + getSlotPath(); }

  private static final Logger LOG = Logger.getLogger("baja.component");
  private static final java.util.concurrent.ExecutorService ASYNC = java.util.concurrent.Executors.newCachedThreadPool(r ->
  {
    Thread t = new Thread(r, "baja.component.async");
    t.setDaemon(true);
    return t;
  });
  private volatile boolean running;
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
}
