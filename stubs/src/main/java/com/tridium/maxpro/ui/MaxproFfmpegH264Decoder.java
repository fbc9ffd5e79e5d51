// Stand-in for the MAXPRO video driver's ffmpeg decoder of a camera's H.264 stream (decoding is host
// work, not rebuilt).
package com.tridium.maxpro.ui;

import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import org.baja.ffmpeg.enums.BCodecIdEnum;

public class MaxproFfmpegH264Decoder
  implements IVideoDecoder
{
  public MaxproFfmpegH264Decoder(BCodecIdEnum codecId, BPlaybackParams params)
  {
    this.codecId = codecId;
    this.params = params;
  }

  public BCodecIdEnum getCodecId() { return codecId; }
  public BPlaybackParams getPlaybackParams() { return params; }

  private final BCodecIdEnum codecId;
  private final BPlaybackParams params;
}
