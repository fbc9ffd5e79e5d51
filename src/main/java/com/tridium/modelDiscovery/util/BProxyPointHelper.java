package com.tridium.modelDiscovery.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This singleton is used to return the proxy point reference for the proxy extension. This
 * is driver specific so any proxy extension that has a BProxyPointHelper implemented
 * will provide the implementation here.
 *
 */
@NiagaraType
public abstract class BProxyPointHelper
  extends BSingleton
{
  //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BProxyPointHelper.class);

  //endregion Type

  /**
   * This is a map that contains the class name and instance of a IProxyPointResolver that
   * can load the proxy reference.
   */
  private static Map<String,IProxyPointResolver> helperMap;

  /**
   * This will find the correct IProxyPointResolver and fetch the reference the proxy
   * point is tied to
   * @param proxyExt - the proxy extension to fetch from
   */
  public static Optional<String> getReference(BProxyExt proxyExt)
  {
    // Initialize if this is first time calling
    synchronized( BProxyPointHelper.class )
    {
      if( helperMap == null )
      {
        // The map is built only once, on the first lookup, by asking every concrete subtype to
        // register itself.
        registerHelpers();
      }
    }

    // Matching is on the exact runtime class name of the extension, so subclasses of a registered
    // extension need their own entry.
    if( !helperMap.containsKey(proxyExt.getClass().getName()) )
    {
      return Optional.empty();
    }
    else
    {
      return helperMap.get(proxyExt.getClass().getName()).getReference(proxyExt);
    }
  }

  /**
   * This is a quick method to add to the cache the IProxyPointResolver implementation
   */
  protected static void registerHelper(String className, IProxyPointResolver resolver)
  {
    // Call this only from registerSelf, once the map exists; a repeated class name replaces the
    // earlier resolver.
    helperMap.put(className, resolver);
  }

  /**
   * This builds the map helper
   */
  private static void registerHelpers()
  {
    try
    {
      TypeInfo[] helperInfos = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
      // The map is assigned before the loop so registerSelf can call registerHelper. A throwing
      // helper stops the loop, leaving only earlier helpers registered.
      helperMap = new HashMap<>();

      for( TypeInfo helperInfo : helperInfos )
      {
        BProxyPointHelper helper = (BProxyPointHelper) helperInfo.getInstance().as(BProxyPointHelper.class);
        helper.registerSelf();
      }
    }
    catch(Exception e)
    {
      log.log(Level.INFO, "Cannot add proxy point helper implementation", e);
    }
  }

  /**
   * The driver specific reference of the proxy extension, or empty when it has none
   */
  public abstract Optional<String> getReferenceInfo(BProxyExt proxyExt);

  /**
   * Invoke this if you want the ability to give this helper this driver specific implementation
   */
  protected abstract void registerSelf();

  protected static final Logger log = Logger.getLogger("modelDiscovery");
}
