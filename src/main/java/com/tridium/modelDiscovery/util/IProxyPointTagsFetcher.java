package com.tridium.modelDiscovery.util;

import java.util.Map;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Context;

/**
 * Being functional, a lambda or method reference can be passed straight to registerHelper.
 */
@FunctionalInterface
public interface IProxyPointTagsFetcher
{
  /**
   * This is what is used to return the map of proxy point tags.
   *
   * @param proxyExt - the proxy extension to load the tags for
   * @param ctx - the context of the request
   */
  public Map<String, String> fetchRemoteTags(BProxyExt proxyExt, Context ctx);
}
