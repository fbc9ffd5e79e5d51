package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IBackupHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Takes the station backup into the channel's backup file (protected folder "cloudLinkBackup"),
 * which the end of the backup uploads.
 */
public class ForgeFileBackupHandler implements IBackupHandler
{
  public ForgeFileBackupHandler(BChannelConfig channelConfig)
  {
    config = channelConfig;
  }

  @Override
  public OutputStream getStream()
  {
    try
    {
      return new FileOutputStream(ForgeHttpBackupHandler.getBackupFile(config));
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Unable to create the backup file", e);
    }
  }

  private final BChannelConfig config;
}
