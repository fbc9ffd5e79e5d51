// Stand-in for the host framework's platform daemon: a message to a host's daemon. The stand-in
// daemon acts on the folder that stands for the host and gives its answer as text.
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BFileSystem;

public abstract class DaemonMessage
{
  public abstract String process(File home, BFileSystem space)
    throws IOException;
}
