// Stand-in for the host framework: an object made of slots. Frozen slots are the static Property,
// Action and Topic fields of the class and its bases, named after their fields; each instance holds
// its own copy of every complex default.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BComplex
  extends BValue
{
////////////////////////////////////////////////////////////////
// Slot declaration
////////////////////////////////////////////////////////////////

  public static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(null, flags, def, facets, declarer()); }
  public static Property newProperty(int flags, boolean def, BFacets facets) { return new Property(null, flags, BBoolean.make(def), facets, declarer()); }
  public static Property newProperty(int flags, int def, BFacets facets) { return new Property(null, flags, BInteger.make(def), facets, declarer()); }
  public static Property newProperty(int flags, long def, BFacets facets) { return new Property(null, flags, BLong.make(def), facets, declarer()); }
  public static Property newProperty(int flags, float def, BFacets facets) { return new Property(null, flags, BFloat.make(def), facets, declarer()); }
  public static Property newProperty(int flags, double def, BFacets facets) { return new Property(null, flags, BDouble.make(def), facets, declarer()); }
  public static Property newProperty(int flags, String def, BFacets facets) { return new Property(null, flags, BString.make(def), facets, declarer()); }
  public static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(null, flags, parameterDefault, facets, declarer()); }
  public static Action newAction(int flags, BFacets facets) { return new Action(null, flags, null, facets, declarer()); }
  public static Topic newTopic(int flags, BFacets facets) { return new Topic(null, flags, facets, declarer()); }

  /** The class whose static initializer declares a slot. */
  private static Class<?> declarer()
  {
    return WALKER.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
      .filter(c -> c != BComplex.class).findFirst().orElse(BComplex.class));
  }

  private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }
  public Property getPropertyInParent() { return propertyInParent; }
  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public String getDisplayName(Context cx)
  {
    String name = getName();
    return name == null ? getType().getTypeName() : javax.baja.nre.util.TextUtil.toFriendly(javax.baja.naming.SlotPath.unescape(name));
  }

  public String getDisplayName(Slot slot, Context cx)
  {
    return slot.getDefaultDisplayName(cx);
  }

  public boolean isStruct() { return this instanceof BStruct; }

  /** The nearest component at or above this complex. */
  public BComponent getParentComponent()
  {
    BComplex c = parent;
    while (c != null && !(c instanceof BComponent)) c = c.parent;
    return (BComponent)c;
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name)
  {
    Entry e = slots().get(name);
    return e == null ? null : e.slot;
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }

  public Action getAction(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Action ? (Action)s : null;
  }

  public Topic getTopic(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Topic ? (Topic)s : null;
  }

  public int getSlotCount() { return slots().size(); }

  public SlotCursor<Slot> getSlots() { return new SlotCursor<>(this, Slot.class); }
  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, Property.class); }

  public Slot[] getSlotsArray() { return slotsOf(Slot.class).toArray(new Slot[0]); }
  public Property[] getPropertiesArray() { return slotsOf(Property.class).toArray(new Property[0]); }
  public Action[] getActionsArray() { return slotsOf(Action.class).toArray(new Action[0]); }
  public Topic[] getTopicsArray() { return slotsOf(Topic.class).toArray(new Topic[0]); }

  <S extends Slot> List<S> slotsOf(Class<S> cls)
  {
    List<S> list = new ArrayList<>();
    for (Entry e : slots().values()) if (cls.isInstance(e.slot)) list.add(cls.cast(e.slot));
    return list;
  }

  public int getFlags(Slot slot) { return entry(slot).flags; }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }
  /**
   * This stub only stores the flags and ignores the context; in Niagara, a flags change on a
   * running component also reaches its flagsChanged callback and its subscribers as a component
   * event.
   */
  public void setFlags(Slot slot, int flags, Context cx) { entry(slot).flags = flags; }

  public BFacets getFacets(Slot slot) { return entry(slot).facets; }
  public BFacets getSlotFacets(Slot slot) { return getFacets(slot); }

  public void setFacets(Slot slot, BFacets facets) { setFacets(slot, facets, null); }
  /**
   * This stub only stores the facets (null becomes BFacets.NULL) and ignores the context; in
   * Niagara, a facets change on a running component also reaches its facetsChanged callback and
   * its subscribers as a component event.
   */
  public void setFacets(Slot slot, BFacets facets, Context cx) { entry(slot).facets = facets == null ? BFacets.NULL : facets; }

  /** The children that are instances of the class, in slot order. */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (Entry e : slots().values()) if (cls.isInstance(e.value)) list.add(cls.cast(e.value));
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(Property p) { return entry(p).value; }

  /** The value of the named property, or null when there is no such property. */
  public BValue get(String name)
  {
    Entry e = slots().get(name);
    return e == null ? null : e.value;
  }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BInteger)get(p)).getInt(); }
  public long getLong(Property p) { return ((BLong)get(p)).getLong(); }
  public float getFloat(Property p) { return ((BFloat)get(p)).getFloat(); }
  public double getDouble(Property p) { return ((BDouble)get(p)).getDouble(); }
  public String getString(Property p) { return ((BString)get(p)).getString(); }

  public void set(Property p, BValue v) { set(p, v, null); }

  public void set(String name, BValue v) { set(name, v, null); }

  public void set(String name, BValue v, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new IllegalArgumentException("No property \"" + name + "\" on " + getType());
    set(p, v, cx);
  }

  public void set(Property p, BValue v, Context cx)
  {
    if (v == null) throw new NullPointerException("null value for " + p.getName());
    Entry e = entry(p);
    if (!(e.slot instanceof Property)) throw new IllegalArgumentException(p.getName() + " is not a property");
    BValue old = e.value;
    if (old == v) return;
    if (v instanceof BComplex c)
    {
      if (c.parent != null) throw new IllegalStateException("Value already parented: " + c.getName());
      if (old instanceof BComplex oc) { oc.unparent(); }
      c.parent = this;
      c.propertyInParent = p;
      e.value = v;
      if (c instanceof BComponent comp && isRunningTree()) comp.startTree();
    }
    else
    {
      if (old instanceof BComplex oc) oc.unparent();
      e.value = v;
    }
    fireChanged(p, cx);
  }

  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setFloat(Property p, float v, Context cx) { set(p, BFloat.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  /** Tell the nearest running component that a property at or below it changed. */
  void fireChanged(Property p, Context cx)
  {
    if (this instanceof BComponent c)
    {
      if (c.isRunning()) c.changed(p, cx);
    }
    else if (parent != null)
    {
      parent.fireChanged(propertyInParent, cx);
    }
  }

  boolean isRunningTree()
  {
    BComponent c = this instanceof BComponent comp ? comp : getParentComponent();
    return c != null && c.isRunning();
  }

  void unparent()
  {
    if (this instanceof BComponent c && c.isRunning()) c.stopTree();
    parent = null;
    propertyInParent = null;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /** A new instance of this class holding copies of every property value, dynamic ones included. */
  public BValue newCopy()
  {
    BComplex copy = newInstance(getClass());
    for (Entry e : slots().values())
    {
      if (!(e.slot instanceof Property p)) continue;
      BValue v = e.value.newCopy();
      if (p.isDynamic())
      {
        copy.addSlot(p.getName(), v, e.flags, e.facets);
      }
      else
      {
        Entry ce = copy.entry(p);
        if (ce.value instanceof BComplex old) old.unparent();
        ce.value = v;
        ce.flags = e.flags;
        ce.facets = e.facets;
        if (v instanceof BComplex c) { c.parent = copy; c.propertyInParent = p; }
      }
    }
    return copy;
  }

  static BComplex newInstance(Class<?> cls)
  {
    try
    {
      Constructor<?> ctor = cls.getDeclaredConstructor();
      ctor.setAccessible(true);
      return (BComplex)ctor.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException("Cannot make a " + cls.getName(), e);
    }
  }

////////////////////////////////////////////////////////////////
// Storage
////////////////////////////////////////////////////////////////

  Property addSlot(String name, BValue value, int flags, BFacets facets)
  {
    Property p = new Property(name, flags, value, facets, null);
    Entry e = new Entry(p);
    e.value = value;
    slots().put(name, e);
    if (value instanceof BComplex c) { c.parent = this; c.propertyInParent = p; }
    return p;
  }

  /** Renames a dynamic property in place, keeping the slot order. */
  void renameSlot(Property p, String newName)
  {
    if (!p.isDynamic()) throw new IllegalArgumentException("Not a dynamic property: " + p);
    if (slots().containsKey(newName)) throw new IllegalArgumentException("Duplicate slot name: " + newName);
    Map<String, Entry> renamed = new LinkedHashMap<>();
    for (Map.Entry<String, Entry> me : slots().entrySet())
    {
      renamed.put(me.getKey().equals(p.getName()) ? newName : me.getKey(), me.getValue());
    }
    slots().clear();
    slots().putAll(renamed);
    p.name = newName;
  }

  Entry entry(Slot slot)
  {
    Entry e = slots().get(slot.getName());
    if (e == null) throw new IllegalArgumentException("No slot \"" + slot.getName() + "\" on " + getType());
    return e;
  }

  /** Built on first use; a lock keeps two threads that meet here from building two maps. */
  Map<String, Entry> slots()
  {
    if (slotMap != null) return slotMap;
    synchronized (BComplex.class)
    {
      if (slotMap != null) return slotMap;
      Map<String, Entry> map = new LinkedHashMap<>();
      for (Slot s : Type.frozenSlots(getClass()))
      {
        Entry e = new Entry(s);
        if (s instanceof Property p && p.defaultValue != null)
        {
          e.value = p.defaultValue.newCopy();
          if (e.value instanceof BComplex c) { c.parent = this; c.propertyInParent = p; }
        }
        map.put(s.getName(), e);
      }
      slotMap = map;
    }
    return slotMap;
  }

  static final class Entry
  {
    Entry(Slot slot)
    {
      this.slot = slot;
      this.flags = slot.flags;
      this.facets = slot.facets;
    }

    Slot slot;
    BValue value;
    int flags;
    BFacets facets;
  }

  private volatile Map<String, Entry> slotMap;
  BComplex parent;
  Property propertyInParent;
}
