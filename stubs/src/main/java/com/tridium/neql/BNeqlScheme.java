// Stand-in for the host framework: the "neql" ord scheme, a tag query over the components at and
// below the base component. A query is terms joined by "and"; a term is a tag id (the entity has the
// tag), "tag = value" (its value's text is the value) or "not" and a term.
package com.tridium.neql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;

@NiagaraType(ordScheme = "neql")
@NiagaraSingleton
public final class BNeqlScheme
  extends BOrdScheme
{
  public static final BNeqlScheme INSTANCE = new BNeqlScheme();

  private BNeqlScheme() { super("neql"); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    if (!(base.get() instanceof BComponent root)) throw new UnresolvedException("A tag query needs a component: " + base.get());
    Predicate<BIEntity> test = e -> true;
    for (String term : query.getBody().trim().split("\\s+and\\s+")) test = test.and(term(term.trim()));
    List<BIEntity> found = new ArrayList<>();
    collect(root, test, found);
    return new OrdTarget(base, new BQueryResult()
    {
      public TableCursor<BIEntity> cursor()
      {
        return new TableCursor<BIEntity>()
        {
          public boolean next() { return ++index < found.size(); }
          public BIEntity get() { return found.get(index); }
          private int index = -1;
        };
      }
    });
  }

  private static Predicate<BIEntity> term(String term)
  {
    if (term.startsWith("not ")) return term(term.substring(4).trim()).negate();
    String[] eq = term.split("\\s*=\\s*", 2);
    Id id = Id.newId(eq[0]);
    return eq.length == 1 ? e -> e.tags().get(id).isPresent()
      : e -> e.tags().get(id).map(v -> v.toString().equals(eq[1])).orElse(false);
  }

  private static void collect(BComponent c, Predicate<BIEntity> test, List<BIEntity> found)
  {
    if (test.test(c)) found.add(c);
    Arrays.stream(c.getChildren(BComponent.class)).forEach(kid -> collect(kid, test, found));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNeqlScheme.class);
}
