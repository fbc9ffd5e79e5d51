package com.tridium.cloudLink.forge;

import com.tridium.cloudLink.azure.file.AzureBlobFileUploader;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.file.IUploadChannelConfig;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the file uploaders of the cloud platform: its files go to Azure blob storage, by the
 * IoT hub's file upload, for each channel whose config uploads files.
 */
@NiagaraType
public class BForgeFileUploadManager
  extends BAbstractFileUploadManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeFileUploadManager.class);

  @Override
  public String getPlatformType()
  {
    return ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
  }

  @Override
  public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel)
  {
    return channel.getChannelConfig() instanceof IUploadChannelConfig
      ? Optional.of(new AzureBlobFileUploader(channel)) : Optional.empty();
  }
}
