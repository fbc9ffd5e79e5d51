package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;

/**
 * Holds the transports of a cloud connection service.
 */
@NiagaraType
public final class BTransportsFolder
  extends BFolder
  implements BIRestrictedComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransportsFolder.class);

  /**
   * Only transports are legal children.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BAbstractTransport.TYPE);
  }

  /**
   * A copy of the list of transports in this folder.
   */
  public List<BAbstractTransport> getTransports()
  {
    return new ArrayList<>(Arrays.asList(getChildren(BAbstractTransport.class)));
  }

  /**
   * The first transport of the transport type, or null. Transports serve every platform: the
   * platform picks only the message handlers, so it does not narrow the choice.
   */
  public BAbstractTransport getTransport(String platformType, String transportType)
  {
    for (BAbstractTransport transport : getChildren(BAbstractTransport.class))
    {
      if (transport.getTransportType().equals(transportType))
      {
        return transport;
      }
    }
    return null;
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }
}
