// Stand-in for the host framework: a Fox session, a client's connection to a remote station.
package com.tridium.util;

public interface IFoxSession
{
  String getStationName();
}
