package com.tridium.modelDiscovery.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This singleton is used to return a set of proxy point tags for a given proxy ext. This
 * is driver specific so any proxy extension that has a BProxyPointTagsHelper implemented
 * will provide the implementation here.
 * This helper is similar to the BProxyPointHelper and BHistoryImportHelper.
 *
 */
@NiagaraType
public abstract class BProxyPointTagsHelper extends BSingleton
{
  //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BProxyPointTagsHelper.class);

  //endregion Type

  /**
   * This is a map that contains the class name and instance of a IProxyPointTagsFetcher that
   * can load the proxy point tags.
   */
  private static Map<String, IProxyPointTagsFetcher> helperMap;

  /**
   * This will find the correct IProxyPointTagsFetcher and fetch the Map that
   * represents the tags associated with the proxy point.
   * @param proxyExt - the proxy extension to fetch from
   * @param ctx - the context passed on to the fetcher
   */
  public static Map<String, String> fetchRemoteTags(BProxyExt proxyExt, Context ctx)
  {
    IProxyPointTagsFetcher fetcher;
    synchronized( BProxyPointTagsHelper.class )
    {
      // Initialize if this is first time calling
      if( helperMap == null )
      {
        // The map is built only once, on the first fetch, by asking every concrete subtype to
        // register itself.
        registerHelpers();
      }
      fetcher = helperMap.get(proxyExt.getClass().getName());
    }

    // Matching is on the exact runtime class name of the extension; an extension with no fetcher
    // gets an empty, unmodifiable map.
    if( fetcher == null )
    {
      return Collections.emptyMap();
    }
    else
    {
      return fetcher.fetchRemoteTags(proxyExt, ctx);
    }
  }

  /**
   * This is a quick method to add to the cache the IProxyPointTagsFetcher implementation
   */
  protected static synchronized void registerHelper(String className, IProxyPointTagsFetcher fetcher)
  {
    // Call this only from registerSelf, once the map exists; a repeated class name replaces the
    // earlier fetcher.
    helperMap.put(className, fetcher);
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
      // helper stops the loop and is not retried.
      helperMap = new HashMap<>();

      for( TypeInfo helperInfo : helperInfos )
      {
        BProxyPointTagsHelper helper = (BProxyPointTagsHelper) helperInfo.getInstance().as(BProxyPointTagsHelper.class);
        helper.registerSelf();
      }
    }
    catch(Exception e)
    {
      // The stack trace is attached only when FINE logging is enabled; otherwise just the message
      // is logged.
      log.log(Level.INFO, "Cannot add a proxy point tags helper implementation", log.isLoggable(Level.FINE) ? e : null);
    }
  }

  /**
   * Invoke this if you want the ability to give this helper this driver specific implementation.
   */
  protected abstract void registerSelf();

  protected static final Logger log = Logger.getLogger("modelDiscovery");
}
