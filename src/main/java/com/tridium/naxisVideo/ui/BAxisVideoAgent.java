/*
 * Supplies the video decoder for Axis camera components, as the agent registered on the
 * AxisVideoCamera type. makeVideoDecoder reads the camera's stream settings and returns an FFmpeg
 * MPEG-4 decoder for RTSP streams, otherwise an MJPEG decoder.
 */
package com.tridium.naxisVideo.ui;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.videoDriver.BIVideoAgent;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(agent = @AgentOn(types = "naxisVideo:AxisVideoCamera" ))
public class BAxisVideoAgent extends BComponent implements BIVideoAgent
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAxisVideoAgent.class);

    @Override
    public IVideoDecoder makeVideoDecoder(BIVideoSource videoSource, BPlaybackParams playbackParams) {
        // The cast throws ClassCastException for any source that is not a BAxisVideoCamera.
        BAxisVideoCamera cam = (BAxisVideoCamera)videoSource;
        if (cam.getUseRtspStream() ) {
            // Codec ordinals of the camera's high compression setting
            switch (cam.getHighCompressionCodec().getOrdinal()) {
                case 12:
                case 27:
                    return new AxisFfmpegMpeg4Decoder(cam) ;
                // Ordinals other than 12 and 27 get the same decoder class as those two.
                default:
                    return new AxisFfmpegMpeg4Decoder(cam);
            }
        }
        // Non-RTSP cameras get an MJPEG decoder, which is built without a camera reference.
        return new AxisVideoMjpegDecoder();
    }
}
