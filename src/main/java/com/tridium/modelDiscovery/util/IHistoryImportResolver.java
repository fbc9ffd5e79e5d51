package com.tridium.modelDiscovery.util;

import java.util.Optional;

import javax.baja.driver.history.BHistoryImport;

/**
 * Being functional, a lambda or method reference can be passed straight to registerHelper.
 */
@FunctionalInterface
public interface IHistoryImportResolver
{
  /**
   * This is what is used to return the history import reference. This method should be implemented
   * and put in a singleton that extends "BHistoryImportHelper"
   *
   * @param history - the history import to load the reference from
   */
  public Optional<String> getReference(BHistoryImport history);
}
