package com.tridium.platMstp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A frame on the serial line between the station and the MS/TP coprocessor. On the line it is the
 * prefix and the command (one byte each, their ordinals), the payload length (two bytes, high
 * byte first), then the payload. The payload is an MS/TP frame (address, reply flag 0 or 1, data)
 * or a list of four-byte integers, as the command says.
 */
public class EmstpFrame
{
  public EmstpFrame(EmstpCommandPrefixEnum prefix, EmstpCommandEnum command, MstpFrame frame)
  {
    this(prefix, command, ByteBuffer.allocate(frame.getData().length + 2)
      .put(frame.getAddr()).put((byte)(frame.getDataExpectingReply() ? 1 : 0)).put(frame.getData()).array());
  }

  public EmstpFrame(EmstpCommandPrefixEnum prefix, EmstpCommandEnum command, int... values)
  {
    this(prefix, command, new byte[values.length * 4]);
    ByteBuffer.wrap(payload).asIntBuffer().put(values);
  }

  private EmstpFrame(EmstpCommandPrefixEnum prefix, EmstpCommandEnum command, byte[] payload)
  {
    this.prefix = prefix;
    this.command = command;
    this.payload = payload;
  }

  public EmstpCommandPrefixEnum getPrefix()
  {
    return prefix;
  }

  public EmstpCommandEnum getCommand()
  {
    return command;
  }

  public int getPayloadLength()
  {
    return payload.length;
  }

  /**
   * The payload read as an MS/TP frame.
   */
  public MstpFrame getMstpFrame()
  {
    byte[] data = new byte[payload.length - 2];
    System.arraycopy(payload, 2, data, 0, data.length);
    return new MstpFrame(payload[0], data, payload[1] != 0);
  }

  /**
   * The payload read as integers.
   */
  public int[] getInts()
  {
    int[] values = new int[payload.length / 4];
    ByteBuffer.wrap(payload).asIntBuffer().get(values);
    return values;
  }

  /**
   * Write the frame in one piece.
   */
  public void write(OutputStream out)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 4);
    DataOutputStream data = new DataOutputStream(bytes);
    data.writeByte(prefix.ordinal());
    data.writeByte(command.ordinal());
    data.writeShort(payload.length);
    data.write(payload);
    bytes.writeTo(out);
    out.flush();
  }

  /**
   * Read the next frame; an EOFException when the line ends.
   */
  public static EmstpFrame read(InputStream in)
    throws IOException
  {
    DataInputStream data = new DataInputStream(in);
    int prefix = data.readUnsignedByte();
    int command = data.readUnsignedByte();
    byte[] payload = new byte[data.readUnsignedShort()];
    data.readFully(payload);
    if (prefix >= EmstpCommandPrefixEnum.values().length || command >= EmstpCommandEnum.values().length)
    {
      throw new IOException("Invalid E-MSTP frame " + prefix + "/" + command);
    }
    return new EmstpFrame(EmstpCommandPrefixEnum.values()[prefix], EmstpCommandEnum.values()[command], payload);
  }

  private final EmstpCommandPrefixEnum prefix;
  private final EmstpCommandEnum command;
  private final byte[] payload;
}
