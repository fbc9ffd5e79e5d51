package com.tridium.cloudLink.model;

import java.util.Optional;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.HistorySpaceConnection;

/**
 * The id that pairs a history import with its control point; empty when it has none.
 */
@FunctionalInterface
public interface IGetDeviceHistoryId
{
  Optional<String> getId(HistorySpaceConnection connection, BHistoryImport historyImport);
}
