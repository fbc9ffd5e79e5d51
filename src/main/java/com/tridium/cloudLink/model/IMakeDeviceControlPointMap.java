package com.tridium.cloudLink.model;

import java.util.Map;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.job.BJob;

/**
 * Maps the control points of a device by the id that pairs each with its history import.
 */
@FunctionalInterface
public interface IMakeDeviceControlPointMap
{
  Map<String, BControlPoint> generateMap(BJob job, BDevice device) throws InterruptedException;
}
