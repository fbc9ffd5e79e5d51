// Stand-in for the host framework's platform daemon: a session with the daemon of a host. A local
// folder stands for the host: it holds host.properties and the host's files (licences under
// security/licenses, ...). Messages act on that folder; a missing folder is a host that cannot be
// reached.
package com.tridium.platform.daemon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.RebootMessage;

@NiagaraType
public class BDaemonSession
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

  /** A session with the host at the address, whose files lie in the folder. */
  public BDaemonSession(String address, File home)
  {
    this.address = address;
    this.home = home;
    this.fileSpace = new BFileSystem(home);
  }

  public String getRemoteAddressString() { return address; }

  public BFileSystem getFileSpace() { return fileSpace; }

  public BHostProperties getHostProperties()
  {
    if (hostProperties == null) reloadHostProperties();
    return hostProperties;
  }

  public void reloadHostProperties() { hostProperties = new BHostProperties(BHostProperties.load(home)); }

  public void updateHostProperties() { reloadHostProperties(); }

  /** The applications named in the host properties. */
  public BAppSurrogate[] getAppSurrogates()
  {
    List<BAppSurrogate> list = new ArrayList<>();
    String apps = getHostProperties().get("apps");
    if (apps != null) for (String name : apps.split(",")) list.add(new BAppSurrogate(this, name.trim()));
    return list.toArray(new BAppSurrogate[0]);
  }

  public void sendMessage(DaemonMessage message)
    throws ConnectException
  {
    process(message);
  }

  /** The daemon's answer to the message. */
  public InputStream getInputStream(DaemonMessage message)
    throws ConnectException
  {
    return new ByteArrayInputStream(process(message).getBytes(StandardCharsets.UTF_8));
  }

  /** The daemon's answer to the message; this daemon answers at once, within any timeout. */
  public InputStream getInputStream(DaemonMessage message, int timeout)
    throws ConnectException
  {
    return getInputStream(message);
  }

  public void sendRebootRequest()
    throws ConnectException
  {
    sendMessage(new RebootMessage());
  }

  private String process(DaemonMessage message)
    throws ConnectException
  {
    if (!home.isDirectory()) throw new ConnectException("Cannot reach the platform daemon at " + address);
    try
    {
      return message.process(home, fileSpace);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private final String address;
  private final File home;
  private final BFileSystem fileSpace;
  private BHostProperties hostProperties;
}
