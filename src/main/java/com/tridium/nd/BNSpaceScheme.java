package com.tridium.nd;

import com.tridium.sys.station.BStationScheme;
import com.tridium.util.IFoxSession;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNSpaceScheme resolves an nspace query by station name: an empty body or the
 * local station's name yields the given space, any other name yields the
 * virtual space of the matching station in the NiagaraNetwork.
 */
@NiagaraType(ordScheme = "nspace")
@NiagaraSingleton
public class BNSpaceScheme extends BSpaceScheme
{
  public static final BNSpaceScheme INSTANCE = new BNSpaceScheme();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNSpaceScheme.class);

  private BNSpaceScheme() { super("nspace"); }
  private BNSpaceScheme(String schemeId) { super(schemeId); }

  @Override
  public OrdQuery parse(String queryBody)
  {
    // Every empty body shares QUERY, which resolves to the space it is given.
    return queryBody.isEmpty() ? QUERY : new NSpaceQuery(queryBody);
  }

  @Override 
  public Type getSpaceType() { return BComponentSpace.TYPE; }

  @Override 
  protected String getNavChildSpaceId() { return BStationScheme.INSTANCE.getId(); }
  
  @Override 
  public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space)
  {
    String body = query.getBody();
    if (body.isEmpty()) return new OrdTarget(base, space);

    BObject baseObject = base.get();
    BISession session  = toSession(baseObject);
    boolean client     = session instanceof IFoxSession;

    // A Fox client compares against the remote station it is connected to; otherwise against the
    // local station.
    String stationName = client ? ((IFoxSession) session).getStationName() : Sys.getStation().getStationName();
    if (body.equals(stationName)) return new OrdTarget(base, space);

    try
    {
      BNiagaraNetwork network = (BNiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(baseObject);
      // On a client the network is walked by name, leasing each level only when the network is not
      // running; in a station the network looks the station up directly.
      BComponent station   = client ? findStation(network, body, !network.isRunning(), false) : (BComponent)network.getStation(body);

      // The station's virtual slot is resolved against the same base object, giving its virtual
      // space.
      return new OrdTarget(base, BOrd.make(station.getAbsoluteOrd(), "slot:virtual|virtual:").get(baseObject));
    }
    catch(NullPointerException npe)
    {
      throw new UnresolvedException("Could not find active space for station " + body);
    }
    catch(Exception e)
    {
      throw new UnresolvedException("Could not find active space for station " + body, e);
    }
  }

  /**
   * Recursively iterate over the children of the provided 
   * parameter in order to find a station with the matching name.
   * @param comp  the parent component.
   * @param stationName  the station we are looking for.
   * @return a BNiagaraStation if found or null if not found.
   */
  static BComponent findStation(BComponent comp, String stationName, boolean lease, boolean excludeConfigFault)
  {
    // The lease flag is passed down the recursion, so every visited level is leased, not only the
    // network.
    if (lease) comp.lease();
    for(SlotCursor<Property> c = comp.getProperties(); c.nextComponent(); )
    {
      BComponent kid = c.get().asComponent();
      if (kid.getType().is(BNiagaraStation.TYPE))
      {
        BNiagaraStation niagaraStation = (BNiagaraStation)kid;
        if (excludeConfigFault && niagaraStation.isFault() && !niagaraStation.isFatalFault()) continue; // skip stations in a non-fatal fault
        if (stationName.equals(kid.getName()))
          return kid;
        // A station's own children are never searched, so only the first station level on each
        // branch is matched.
        continue;
      }
      BComponent station  = findStation(kid, stationName, lease, excludeConfigFault);
      if (station != null)
        return station;
    }
    return null;
  }

  private static class NSpaceQuery implements OrdQuery
  {
    public NSpaceQuery(String body) { this.body = body; }
    public boolean isHost() { return false; }
    public boolean isSession() { return false; }
    public void normalize(OrdQueryList ql, int nextIndex) { ql.shiftToSession(nextIndex); }
    public String getScheme() { return "nspace"; }
    public String getBody() { return body; }
    public String toString() { return "nspace:" + body; }
    private final String body;
  }

  private static final NSpaceQuery QUERY = new NSpaceQuery("");
}
