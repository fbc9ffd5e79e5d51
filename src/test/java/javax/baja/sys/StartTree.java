package javax.baja.sys;

/**
 * Test helper: starts and stops a subtree the way the host starts a component added under a running
 * parent, for trees whose parent is not started (tests begin behind the licensed service start).
 */
public final class StartTree
{
  private StartTree() {}

  public static void start(BComponent c) { c.startTree(); }

  public static void stop(BComponent c) { c.stopTree(); }

  /** Makes the station the running station, for ords and services, without starting it. */
  public static void mount(BStation station) { Sys.station = station; }

  public static void unmount(BStation station) { if (Sys.station == station) Sys.station = null; }
}
