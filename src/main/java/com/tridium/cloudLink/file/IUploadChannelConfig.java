package com.tridium.cloudLink.file;

/**
 * A channel config whose channel uploads files: it names the connection information of its
 * authenticator that the uploads use.
 */
public interface IUploadChannelConfig
{
  String getConnectionInfoName();
}
