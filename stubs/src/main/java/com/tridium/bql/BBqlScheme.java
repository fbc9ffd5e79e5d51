// Stand-in for the host framework: the "bql" ord scheme, as far as "select from module:Type": a
// table of the components of that type at and below the base component.
package com.tridium.bql;

import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.util.ComponentTreeCursor;

@NiagaraType(ordScheme = "bql")
@NiagaraSingleton
public final class BBqlScheme
  extends BOrdScheme
{
  public static final BBqlScheme INSTANCE = new BBqlScheme();

  private BBqlScheme() { super("bql"); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    String[] words = query.getBody().trim().split("\\s+");
    // Only a three-word "select from" body gets past here: a column list, a where clause or any
    // other bql form is refused with UnresolvedException, where the real bql scheme reads those
    // forms.
    if (words.length != 3 || !words[0].equalsIgnoreCase("select") || !words[1].equalsIgnoreCase("from"))
      throw new UnresolvedException("Only \"select from module:Type\" is read: " + query.getBody());
    if (!(base.get() instanceof BComponent root)) throw new UnresolvedException("A query needs a component: " + base.get());
    Type type = Sys.getType(words[2]);
    List<BComponent> found = new java.util.ArrayList<>();
    ComponentTreeCursor c = new ComponentTreeCursor(root, null);
    while (c.next(type.getTypeClass())) found.add((BComponent)c.get());
    return new OrdTarget(base, new Table(found));
  }

  /** The rows of a query. */
  private static final class Table
    extends BObject
    implements BITable<BComponent>
  {
    Table(List<BComponent> rows) { this.rows = rows; }

    public TableCursor<BComponent> cursor()
    {
      return new TableCursor<BComponent>()
      {
        public boolean next() { return ++index < rows.size(); }
        public BComponent get() { return rows.get(index); }
        private int index = -1;
      };
    }

    private final List<BComponent> rows;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlScheme.class);
}
