// Stand-in for the host framework: the station clock.
package javax.baja.sys;

public final class Clock
{
  private Clock() {}

  /** Milliseconds of a monotonic clock, for measuring durations. */
  public static long ticks() { return System.nanoTime() / 1_000_000L; }
}
