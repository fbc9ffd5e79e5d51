// Stand-in for the host framework's platform daemon: an application (a station) the host runs,
// named in host.properties (apps=a,b; a.running=true).
package com.tridium.platform.daemon;

import java.net.ConnectException;

import javax.baja.sys.BObject;

import com.tridium.platform.daemon.message.RestartAppMessage;

public class BAppSurrogate
  extends BObject
{
  BAppSurrogate(BDaemonSession session, String name)
  {
    this.session = session;
    this.name = name;
  }

  public boolean isAppRunning() { return Boolean.parseBoolean(session.getHostProperties().get(name + ".running")); }

  /** Asks the daemon to restart the application. */
  public void restartAppAsync()
    throws ConnectException
  {
    session.sendMessage(new RestartAppMessage(name));
  }

  private final BDaemonSession session;
  private final String name;
}
