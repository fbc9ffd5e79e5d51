// Stand-in for the host framework: a connection to a space of histories, closed after use.
package javax.baja.history;

public interface HistorySpaceConnection
  extends AutoCloseable
{
  /** The history of the id, or null when the space has none. */
  BIHistory getHistory(BHistoryId id);

  void close();
}
