package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.cloudLink.queue.BInMemoryMessageQueue;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How a channel config sends one kind of message: the transport type that carries it, the id of
 * the authenticator it is sent with, the largest message it builds, and the queue the messages wait
 * in until that transport sends them.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "transportType", type = "BString", defaultValue = "BString.DEFAULT", flags = Flags.READONLY),
  @NiagaraProperty(name = "authenticatorId", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "maxMessageSize", type = "int", defaultValue = "262_144",
    facets = {
      @Facet(name = "BFacets.MIN", value = "CloudLinkConstants.DEFAULT_MIN_MESSAGE_SIZE"),
      @Facet(name = "BFacets.MAX", value = "CloudLinkConstants.DEFAULT_MAX_MESSAGE_SIZE")
    }),
  @NiagaraProperty(name = "queue", type = "BAbstractMessageQueue", defaultValue = "new BInMemoryMessageQueue()")
})
public class BTransportConfig
  extends BComponent
{
  public static final Property transportType = newProperty(Flags.READONLY, BString.DEFAULT, null);

  public String getTransportType() { return getString(transportType); }
  public void setTransportType(String v) { setString(transportType, v, null); }

  public static final Property authenticatorId = newProperty(0, BString.DEFAULT, null);

  public String getAuthenticatorId() { return getString(authenticatorId); }
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  /**
   * Slot for the {@code maxMessageSize} property: the largest message, in bytes, built for this
   * transport (256 KB by default, an IoT hub's message limit).
   */
  public static final Property maxMessageSize = newProperty(0, 262_144, BFacets.make(
    BFacets.make(BFacets.MIN, CloudLinkConstants.DEFAULT_MIN_MESSAGE_SIZE),
    BFacets.make(BFacets.MAX, CloudLinkConstants.DEFAULT_MAX_MESSAGE_SIZE)));

  public int getMaxMessageSize() { return getInt(maxMessageSize); }
  public void setMaxMessageSize(int v) { setInt(maxMessageSize, v, null); }

  public static final Property queue = newProperty(0, new BInMemoryMessageQueue(), null);

  public BAbstractMessageQueue getQueue() { return (BAbstractMessageQueue)get(queue); }
  public void setQueue(BAbstractMessageQueue v) { set(queue, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransportConfig.class);

  public BTransportConfig()
  {
  }

  public BTransportConfig(String transportType, String authenticatorId)
  {
    setTransportType(transportType);
    setAuthenticatorId(authenticatorId);
  }

  public BTransportConfig(String transportType, String authenticatorId, int maxMessageSize)
  {
    this(transportType, authenticatorId);
    setMaxMessageSize(maxMessageSize);
  }
}
