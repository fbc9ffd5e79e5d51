// Stand-in for the host framework's ffmpeg module: the video codecs, by their libavcodec ids.
package org.baja.ffmpeg.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds only two codec constants, with ordinals 12 and 27; DEFAULT is the MPEG4 instance itself.
 */
@NiagaraEnum(range = { @Range(value = "ffmpeg_CODEC_ID_MPEG4", ordinal = 12), @Range(value = "ffmpeg_CODEC_ID_H264", ordinal = 27) })
public final class BCodecIdEnum
  extends BFrozenEnum
{
  public static final BCodecIdEnum ffmpeg_CODEC_ID_MPEG4 = new BCodecIdEnum(12);
  public static final BCodecIdEnum ffmpeg_CODEC_ID_H264 = new BCodecIdEnum(27);
  public static final BCodecIdEnum DEFAULT = ffmpeg_CODEC_ID_MPEG4;

  private BCodecIdEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCodecIdEnum.class);
}
