// Stand-in for the host framework's installer: the workbench's view of a remote host's platform.
package com.tridium.install;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

import com.tridium.platform.daemon.BDaemonSession;

public class BRemoteDaemonPlatform
  extends BObject
{
  public static BRemoteDaemonPlatform make(BDaemonSession session, Context cx) { return new BRemoteDaemonPlatform(session); }

  private BRemoteDaemonPlatform(BDaemonSession session) { this.session = session; }

  /** Reads the host's properties again. */
  public void requestReload() { session.reloadHostProperties(); }

  private final BDaemonSession session;
}
