// Stand-in for the MAXPRO video driver's decoder of a camera's live RTSP stream (decoding is host
// work, not rebuilt).
package com.tridium.maxpro.ui;

import com.tridium.videoDriver.videoStream.BPlaybackParams;

import org.baja.ffmpeg.enums.BCodecIdEnum;

public class MaxproRtspDecoder
  extends MaxproFfmpegH264Decoder
{
  public MaxproRtspDecoder(BCodecIdEnum codecId, BPlaybackParams params) { super(codecId, params); }
}
