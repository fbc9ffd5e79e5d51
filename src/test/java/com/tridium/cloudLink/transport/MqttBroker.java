/*
 * Runs an MQTT broker process on a free loopback port for tests and stops it on close. The
 * constructor writes a config file into a new temp directory and starts the broker with its output
 * in a log file beside it. It returns only once a TCP connect to the port succeeds, so callers can
 * connect at once.
 */
package com.tridium.cloudLink.transport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test peer: Debian's mosquitto (MQTT 3.1.1 and 5) on a free loopback port.
 */
final class MqttBroker
  implements AutoCloseable
{
  MqttBroker()
    throws Exception
  {
    // Port 0 lets the OS pick a free port, which is read here and then released so the broker can
    // bind it.
    try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
    {
      port = s.getLocalPort();
    }
    File dir = Files.createTempDirectory("mosquitto").toFile();
    File conf = new File(dir, "mosquitto.conf");
    Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
    conf.setReadable(true, false);
    dir.setExecutable(true, false);
    process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
      .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
    long end = System.currentTimeMillis() + 10_000;
    while (true)
    {
      try (Socket s = new Socket())
      {
        s.connect(new InetSocketAddress("127.0.0.1", port), 200);
        return;
      }
      catch (IOException e)
      {
        // Gives up after about 10 seconds, or at once if the process has already exited; the log
        // stays in the temp directory.
        if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("mosquitto did not start", e);
        Thread.sleep(100);
      }
    }
  }

  final int port;

  @Override
  public void close()
  {
    process.destroy();
  }

  private final Process process;
}
