// Stand-in for the host framework: the queries of an ord, in order, while they are normalized.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

public class OrdQueryList
{
  public OrdQueryList(List<OrdQuery> queries) { this.queries = new ArrayList<>(queries); }

  public List<OrdQuery> getQueries() { return queries; }

  /** Drops the queries between the last host or session query before the index and the index. */
  public void shiftToSession(int index)
  {
    int from = index;
    while (from > 0 && !queries.get(from - 1).isSession() && !queries.get(from - 1).isHost()) from--;
    queries.subList(from, index).clear();
  }

  private final List<OrdQuery> queries;
}
