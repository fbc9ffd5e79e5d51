// Stand-in for the host framework: the root component of a station.
package javax.baja.sys;

public class BStation
  extends BComponent
{
  public static final Property stationName = newProperty(Flags.READONLY, "station", null);
  public static final Property Services = newProperty(0, new BServiceContainer(), null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }
  public BServiceContainer getServices() { return (BServiceContainer)get(Services); }

  public String getStationDisplayName(Context cx) { return getStationName(); }

  /** Starts the station: the services' serviceStarted, the component tree, then stationStarted. */
  public void startStation()
  {
    Sys.station = this;
    startTree();
    for (BComponent c : tree()) c.call("stationStarted", c::stationStarted);
    started = true;
  }

  public void stopStation()
  {
    started = false;
    stopTree();
    if (Sys.station == this) Sys.station = null;
  }

  public boolean isStationStarted() { return started; }

  /** Saves the station (the stand-in keeps no database, so there is nothing to write). */
  public void save() {}

  private volatile boolean started;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);
}
