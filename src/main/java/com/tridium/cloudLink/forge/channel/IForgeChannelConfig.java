package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.forge.ForgeConstants;

/**
 * A channel config of the cloud platform. Its configs name their transports and authenticators
 * with these constants.
 */
public interface IForgeChannelConfig
{
  String CLOUD_LINK_TRANSPORT_HTTP = CloudLinkConstants.CLOUD_LINK_TRANSPORT_HTTP;
  String CLOUD_LINK_TRANSPORT_AMQP = CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
  String AUTH_PLATFORM_TYPE_RPK = ForgeConstants.AUTH_PLATFORM_TYPE_RPK;
  String AUTH_PLATFORM_TYPE_FEDERATED = ForgeConstants.AUTH_PLATFORM_TYPE_FEDERATED;
  int FILE_UPLOAD_DEFAULT_MESSAGE_SIZE = ForgeConstants.FILE_UPLOAD_DEFAULT_MESSAGE_SIZE;

  /**
   * The GUID the platform gave the system whose data the channel sends.
   */
  String getSystemGuid();
}
