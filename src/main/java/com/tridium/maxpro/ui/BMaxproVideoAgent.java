/*
 * Picks the decoder for a MaxPro camera's video request. Live requests on a camera with its RTSP
 * option on get an RTSP decoder. Every other request goes to the ffmpeg decoder. Both decoders are
 * built for H.264 with the caller's playback parameters.
 */
package com.tridium.maxpro.ui;

import com.tridium.maxpro.camera.BMaxproCamera;
import com.tridium.videoDriver.BIVideoAgent;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.baja.ffmpeg.enums.BCodecIdEnum;

/**
 * The agent annotation attaches this agent to maxpro:MaxproCamera components.
 */
@NiagaraType(agent = @AgentOn(types = { "maxpro:MaxproCamera" }))
public class BMaxproVideoAgent extends BComponent implements BIVideoAgent {

    //region Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMaxproVideoAgent.class);

    //endregion Type


    @Override
    public IVideoDecoder makeVideoDecoder(BIVideoSource videoSource, BPlaybackParams playbackParams){
        // Assumes the source is a MaxPro camera; any other source type throws ClassCastException
        // here.
        BMaxproCamera cam = (BMaxproCamera)videoSource;
        // Live playback uses the RTSP stream when the camera is configured for it
        if(cam.getUseRtspStream() && playbackParams.getPlaybackType() == BPlaybackTypeEnum.live) {
            return new MaxproRtspDecoder(BCodecIdEnum.ffmpeg_CODEC_ID_H264, playbackParams);
        }else {
            return new MaxproFfmpegH264Decoder(BCodecIdEnum.ffmpeg_CODEC_ID_H264, playbackParams);
        }
    }
}
