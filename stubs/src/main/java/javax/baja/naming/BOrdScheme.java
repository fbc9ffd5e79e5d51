// Stand-in for the host framework: an ord scheme, registered by @NiagaraType(ordScheme = id). It
// parses the body of its queries and resolves them against the target of the queries before.
package javax.baja.naming;

import javax.baja.sys.BSingleton;

public abstract class BOrdScheme
  extends BSingleton
{
  protected BOrdScheme(String id) { this.id = id; }

  public String getId() { return id; }

  /** A query of this scheme with its body as it stands. */
  public OrdQuery parse(String queryBody)
  {
    return new OrdQuery()
    {
      public boolean isHost() { return false; }
      public boolean isSession() { return false; }
      public void normalize(OrdQueryList list, int index) {}
      public String getScheme() { return id; }
      public String getBody() { return queryBody; }
      public String toString() { return id + ":" + queryBody; }
    };
  }

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query);

  private final String id;
}
