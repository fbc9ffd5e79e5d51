// Stand-in for the host framework: a serial port of the serial platform service. While open, its
// far end is the MS/TP coprocessor stand-in (the one device this project talks to over a serial
// line); line settings are not modelled.
package com.tridium.platSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSerialPort
  extends BComponent
  implements BISerialPort
{
  public static final Property osPortName = newProperty(0, "", null);

  public String getOsPortName() { return getString(osPortName); }
  public void setOsPortName(String v) { setString(osPortName, v, null); }

  synchronized void open(String owner)
    throws PortDeniedException
  {
    if (this.owner != null) throw new PortDeniedException(getName() + " is in use by " + this.owner);
    this.owner = owner;
    toDevice = new Line();
    toHost = new Line();
    Thread device = new Thread(new MstpCoprocessor(toDevice, toHost.out), "MstpCoprocessor:" + getOsPortName());
    device.setDaemon(true);
    device.start();
  }

  public void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity) {}

  public InputStream getInputStream() { return toHost; }
  public OutputStream getOutputStream() { return toDevice.out; }

  public synchronized void close()
  {
    owner = null;
    toDevice.close();
    toHost.close();
  }

  /** One direction of the line: the bytes written to out are read in order; close ends it. */
  static final class Line
    extends InputStream
  {
    final OutputStream out = new OutputStream()
    {
      public void write(int b) { bytes.add(b & 0xFF); }
    };

    public int read()
      throws IOException
    {
      try
      {
        int b = bytes.take();
        if (b < 0) bytes.add(b);
        return b;
      }
      catch (InterruptedException e)
      {
        throw new InterruptedIOException();
      }
    }

    public int available() { return bytes.size(); }

    public void close() { bytes.add(-1); }

    private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
  }

  private String owner;
  private Line toDevice;
  private Line toHost;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPort.class);
}
