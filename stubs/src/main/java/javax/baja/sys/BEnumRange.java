// Stand-in for the host framework: the members of an enum by ordinal and tag.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;

public final class BEnumRange
  extends BSimple
{
  /** The range of a frozen enum: tags from @NiagaraEnum (a range without ordinal takes its position), members from its static instances. */
  static BEnumRange forClass(Class<?> cls)
  {
    BEnumRange r = RANGES.get(cls);
    if (r != null) return r;
    NiagaraEnum ne = cls.getAnnotation(NiagaraEnum.class);
    if (ne == null) throw new IllegalStateException(cls.getName() + " has no @NiagaraEnum");
    r = new BEnumRange();
    Range[] ranges = ne.range();
    for (int i = 0; i < ranges.length; i++)
    {
      r.tags.put(ranges[i].ordinal() < 0 ? i : ranges[i].ordinal(), ranges[i].value());
    }
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || f.getType() != cls) continue;
      try
      {
        f.setAccessible(true);
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e == null) complete = false;
        else r.members.putIfAbsent(e.getOrdinal(), e);
      }
      catch (IllegalAccessException e)
      {
        complete = false;
      }
    }
    if (complete) RANGES.put(cls, r);
    return r;
  }

  public int[] getOrdinals() { return tags.keySet().stream().mapToInt(Integer::intValue).toArray(); }

  public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }

  public boolean isTag(String tag) { return tags.containsValue(tag); }

  public String getTag(int ordinal)
  {
    String tag = tags.get(ordinal);
    return tag == null ? String.valueOf(ordinal) : tag;
  }

  /** The member with the ordinal; an ordinal outside the range is refused. */
  public BEnum get(int ordinal)
  {
    BEnum e = members.get(ordinal);
    if (e == null || !tags.containsKey(ordinal)) throw new InvalidEnumException("Invalid ordinal: " + ordinal);
    return e;
  }

  /** As get(int); the flag is kept for callers that pass it. */
  public BEnum get(int ordinal, boolean dynamic) { return get(ordinal); }

  public BEnum get(String tag)
  {
    for (Map.Entry<Integer, String> e : tags.entrySet())
    {
      if (e.getValue().equals(tag)) return get(e.getKey());
    }
    throw new InvalidEnumException("Invalid tag: " + tag);
  }

  public String toString() { return tags.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final Map<Integer, String> tags = new LinkedHashMap<>();
  private final Map<Integer, BFrozenEnum> members = new LinkedHashMap<>();
  private static final Map<Class<?>, BEnumRange> RANGES = new ConcurrentHashMap<>();
}
