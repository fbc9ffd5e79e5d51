// Stand-in for the host framework: the descriptor of a history exported to a relational database.
package javax.baja.rdb.history;

import javax.baja.sys.BComponent;

public class BRdbmsHistoryExport
  extends BComponent
{
}
