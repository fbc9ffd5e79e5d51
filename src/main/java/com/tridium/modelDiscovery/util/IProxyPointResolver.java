package com.tridium.modelDiscovery.util;

import java.util.Optional;

import javax.baja.driver.point.BProxyExt;

/**
 * Being functional, a lambda or method reference can be passed straight to registerHelper.
 */
@FunctionalInterface
public interface IProxyPointResolver
{
  /**
   * This is what is used to return the proxy reference. This method should be
   * implemented and put in a singleton that extends "BProxyPointHelper"
   *
   * @param proxyExt - the proxy extension to load the reference from
   */
  public Optional<String> getReference(BProxyExt proxyExt);
}
