// Stand-in for the host framework: a history of a history database.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

public interface BIHistory
  extends BInterface
{
  BHistoryId getId();

  BHistoryConfig getConfig();

  /** The type of its records. */
  default Type getRecordType() { return getConfig().getRecordType().getResolvedType(); }

  /** Lets go of the history. */
  default void close() {}
}
