// Stand-in for the host framework's video driver: the decoder of a video stream. Decoding is the
// host's work; the stand-in decoders only keep what they were made with.
package com.tridium.videoDriver.videoStream.decoder;

public interface IVideoDecoder
{
}
