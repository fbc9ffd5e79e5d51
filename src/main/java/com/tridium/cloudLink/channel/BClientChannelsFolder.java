/*
 * Holds the client channels of a cloud connection service and accepts only client channels as
 * children. Callers find a channel by its channel type string or get all channels as a list, and
 * reach the service through the folder's parent. When this folder is placed, the parent check is
 * passed to CloudLinkUtils together with the connection service type.
 */
package com.tridium.cloudLink.channel;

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
 * Holds all the Channels that represent Cloud Link Services
 *
 */
@NiagaraType
public final class BClientChannelsFolder extends BFolder implements BIRestrictedComponent {

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientChannelsFolder.class);  
  
  
  /**
   * Only client channels are legal children
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    // Type.is also accepts subclasses, so every concrete channel such as the backup channel can be
    // added.
    return child.getType().is(BAbstractClientChannel.TYPE);
  }
  
  
  ///////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////
  
  /**
   * Get the Channel for a channel type
   */
  public BAbstractClientChannel getChannel(String channelType)
  {
    // A null type matches nothing, and returning early keeps equals from being called on null.
    if (channelType == null)
    {
      return null;
    }

    BAbstractClientChannel[] channels = getChildren(BAbstractClientChannel.class);
    for (BAbstractClientChannel channel : channels)
    {
      // Children are scanned in order, so if two channels share a type only the first is returned.
      if (channelType.equals(channel.getChannelType()))
      {
        return channel;
      }
    }
    return null;
  }
  
  /**
   * Get all the Channels
   */
  public List<BAbstractClientChannel> getChannels()
  {
    BAbstractClientChannel[] channels = getChildren(BAbstractClientChannel.class);
    // Copying into an ArrayList gives callers a resizable list that they can change without
    // touching the folder's children.
    return new ArrayList<>(Arrays.asList(channels));
  }
  
  /**
   * Get the parent Cloud Connection Service
   */
  public BCloudConnectionService getConnectionService()
  {
    // Gives null when the folder has no parent, and the cast fails if the parent is not a
    // connection service.
    return (BCloudConnectionService)getParent();
  }

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BCloudConnectionService.TYPE, true, cx);
  }
}
