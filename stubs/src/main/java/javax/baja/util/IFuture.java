// Stand-in for the host framework: the pending result of work posted to a worker.
package javax.baja.util;

public interface IFuture
{
}
