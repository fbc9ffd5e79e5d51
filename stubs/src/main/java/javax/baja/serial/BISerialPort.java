// Stand-in for the host framework: an open serial port, read and written as byte streams.
package javax.baja.serial;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BInterface;

public interface BISerialPort
  extends BInterface
{
  String getOsPortName();

  void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity);

  InputStream getInputStream();

  OutputStream getOutputStream();

  void close();
}
