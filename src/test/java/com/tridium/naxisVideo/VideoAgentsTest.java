/*
 * Checks which video decoder the camera drivers' agents make, finding each agent as the video
 * driver would: through the registry's agents on the camera type. For an Axis camera the agent
 * gives an MJPEG decoder unless the camera uses an RTSP stream, and then an ffmpeg decoder for
 * either high-compression codec. For a Maxpro camera only live playback over RTSP gets the RTSP
 * decoder; recorded playback, or RTSP turned off, gives the H.264 decoder.
 */
package com.tridium.naxisVideo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.baja.sys.Sys;

import org.baja.ffmpeg.enums.BCodecIdEnum;
import org.junit.jupiter.api.Test;

import com.tridium.maxpro.camera.BMaxproCamera;
import com.tridium.maxpro.ui.MaxproFfmpegH264Decoder;
import com.tridium.maxpro.ui.MaxproRtspDecoder;
import com.tridium.naxisVideo.ui.AxisFfmpegMpeg4Decoder;
import com.tridium.naxisVideo.ui.AxisVideoMjpegDecoder;
import com.tridium.videoDriver.BIVideoAgent;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;

class VideoAgentsTest
{
  /** The video agent the registry offers on the camera's type, as the video driver finds it. */
  static BIVideoAgent agentOf(String cameraType)
  {
    // Takes the first agent whose class implements BIVideoAgent; orElseThrow fails the test when
    // the type has none.
    return (BIVideoAgent)Arrays.stream(Sys.getRegistry().getAgents(cameraType))
      .filter(a -> BIVideoAgent.class.isAssignableFrom(a.getTypeClass())).findFirst().orElseThrow().getInstance();
  }

  static BPlaybackParams params(BPlaybackTypeEnum type)
  {
    // Playback parameters with only the playback type set.
    BPlaybackParams p = new BPlaybackParams();
    p.setPlaybackType(type);
    return p;
  }

  @Test
  void axisAgentDecodesRtspWithFfmpegAndOtherwiseMjpeg()
  {
    BIVideoAgent agent = agentOf("naxisVideo:AxisVideoCamera");
    BAxisVideoCamera camera = new BAxisVideoCamera();
    // A new Axis camera does not use RTSP, so it gets the MJPEG decoder.
    assertInstanceOf(AxisVideoMjpegDecoder.class, agent.makeVideoDecoder(camera, params(BPlaybackTypeEnum.live)));
    camera.setUseRtspStream(true);
    // Both MPEG-4 and H.264 give the same ffmpeg decoder class, bound to this camera.
    for (BCodecIdEnum codec : new BCodecIdEnum[] { BCodecIdEnum.ffmpeg_CODEC_ID_MPEG4, BCodecIdEnum.ffmpeg_CODEC_ID_H264 })
    {
      camera.setHighCompressionCodec(codec);
      assertSame(camera, ((AxisFfmpegMpeg4Decoder)agent.makeVideoDecoder(camera, params(BPlaybackTypeEnum.live))).getCamera());
    }
  }

  @Test
  void maxproAgentUsesRtspOnlyForLivePlaybackOfAnRtspCamera()
  {
    BIVideoAgent agent = agentOf("maxpro:MaxproCamera");
    BMaxproCamera camera = new BMaxproCamera();
    camera.setUseRtspStream(true);
    BPlaybackParams live = params(BPlaybackTypeEnum.live);
    MaxproRtspDecoder rtsp = (MaxproRtspDecoder)agent.makeVideoDecoder(camera, live);
    // The RTSP decoder keeps the very params object it was given and decodes H.264.
    assertSame(live, rtsp.getPlaybackParams());
    assertEquals(BCodecIdEnum.ffmpeg_CODEC_ID_H264, rtsp.getCodecId());
    // The same RTSP camera with recorded playback gets the ffmpeg H.264 decoder instead.
    assertEquals(MaxproFfmpegH264Decoder.class, agent.makeVideoDecoder(camera, params(BPlaybackTypeEnum.recorded)).getClass());
    camera.setUseRtspStream(false);
    assertEquals(MaxproFfmpegH264Decoder.class, agent.makeVideoDecoder(camera, live).getClass());
    // Given a camera of another driver, the Maxpro agent throws ClassCastException.
    assertThrows(ClassCastException.class, () -> agent.makeVideoDecoder(new BAxisVideoCamera(), live));
  }
}
