// Stand-in for the host framework: the entry to types, the running station, its services, the
// licence manager and the station home.
package javax.baja.sys;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;

public final class Sys
{
  private Sys() {}

  public static Type loadType(Class<?> cls)
  {
    return TYPES.computeIfAbsent(cls, Type::new);
  }

  public static Type getType(String typeSpec)
  {
    TypeInfo info = Registry.INSTANCE.getType(typeSpec);
    if (info != null) return info.getType();
    // The framework's own types that carry no annotation are known once loaded.
    for (Type t : TYPES.values()) if (t.toString().equals(typeSpec)) return t;
    throw new TypeNotFoundException(typeSpec);
  }

  public static Registry getRegistry() { return Registry.INSTANCE; }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  public static BStation getStation() { return station; }
  public static boolean isStation() { return station != null; }
  public static boolean isStationStarted() { return station != null && station.isStationStarted(); }

  /** The first service of the running station whose service types include the type. */
  public static BComponent getService(Type type)
  {
    return findService(type).orElseThrow(() -> new ServiceNotFoundException(String.valueOf(type)));
  }

  public static Optional<BComponent> findService(Type type)
  {
    BComponent[] all = getServices(type);
    return all.length == 0 ? Optional.empty() : Optional.of(all[0]);
  }

  public static BComponent[] getServices(Type type)
  {
    List<BComponent> list = new ArrayList<>();
    if (station != null)
    {
      for (BComponent c : station.tree())
      {
        if (!(c instanceof BIService s)) continue;
        for (Type t : s.getServiceTypes())
        {
          if (t.is(type)) { list.add(c); break; }
        }
      }
    }
    return list.toArray(new BComponent[0]);
  }

  /** The station folder (made if missing): the system property station.home, by default target/station. */
  public static File getStationHome()
  {
    File home = new File(System.getProperty("station.home", "target/station"));
    home.mkdirs();
    return home;
  }

  public static String getBajaVersion() { return System.getProperty("baja.version", "4.15.0.0"); }

  /** The host id: the system property niagara.hostId, by default made from the host name. */
  public static String getHostId()
  {
    String id = System.getProperty("niagara.hostId");
    if (id != null) return id;
    String host;
    try
    {
      host = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      host = "localhost";
    }
    return "Linux-" + UUID.nameUUIDFromBytes(host.getBytes()).toString().substring(0, 8).toUpperCase();
  }

  static volatile BStation station;
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
}
