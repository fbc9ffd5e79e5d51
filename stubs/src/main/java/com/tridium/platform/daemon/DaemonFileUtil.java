// Stand-in for the host framework's platform daemon: sends files to a host.
package com.tridium.platform.daemon;

import java.net.ConnectException;

import javax.baja.ui.BWidget;

import com.tridium.platform.daemon.message.FileTransferMessage;

public final class DaemonFileUtil
{
  private DaemonFileUtil() {}

  /** Sends the transfer to the host; the title would head a progress dialog, which this UI does not draw. */
  public static void transfer(BDaemonSession session, FileTransferMessage message, String title, BWidget owner)
    throws ConnectException
  {
    session.sendMessage(message);
  }
}
