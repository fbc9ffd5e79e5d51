package com.tridium.cloudLink.file;

import com.tridium.cloudLink.channel.BAbstractClientChannel;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Makes the file uploaders of one platform. The connection service finds every concrete manager
 * through the registry and looks it up by platform.
 */
@NiagaraType
public abstract class BAbstractFileUploadManager
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFileUploadManager.class);

  public abstract String getPlatformType();

  /**
   * The uploader for the channel's files; empty when the channel uploads none.
   */
  public abstract Optional<FileUploader> getFileUploader(BAbstractClientChannel channel);
}
