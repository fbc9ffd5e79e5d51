// Stand-in for the host framework's video driver: how a video stream is to be played.
package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.enums.BPlaybackTypeEnum;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlaybackParams
  extends BStruct
{
  public static final Property playbackType = newProperty(0, BPlaybackTypeEnum.DEFAULT, null);

  public BPlaybackTypeEnum getPlaybackType() { return (BPlaybackTypeEnum)get(playbackType); }
  public void setPlaybackType(BPlaybackTypeEnum v) { set(playbackType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlaybackParams.class);
}
