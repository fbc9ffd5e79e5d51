// Stand-in peer: Azure blob storage, served by Azurite (npm azurite@3.34.0; its command is the
// setting azurite.command, by default azurite-blob) over HTTPS on a free loopback port, with an
// account of its own whose key is made here.
package peers.cloud;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public class Azurite implements Closeable
{
  /** Starts Azurite with its data in the folder, serving HTTPS under the certificate and key (PEM). */
  public Azurite(File folder, File certPem, File keyPem) throws IOException, InterruptedException
  {
    byte[] key = new byte[64];
    new SecureRandom().nextBytes(key);
    accountKey = Base64.getEncoder().encodeToString(key);
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      port = s.getLocalPort();
    }
    folder.mkdirs();
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("azurite.command", "azurite-blob"),
      "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "--location", folder.getAbsolutePath(),
      "--cert", certPem.getAbsolutePath(), "--key", keyPem.getAbsolutePath(), "--skipApiVersionCheck", "--silent")
      .redirectErrorStream(true).redirectOutput(new File(folder, "azurite.log"));
    builder.environment().put("AZURITE_ACCOUNTS", ACCOUNT + ':' + accountKey);
    process = builder.start();
    for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200))
    {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
      {
        return;
      }
      catch (IOException e)
      {
        if (!process.isAlive() || System.currentTimeMillis() > end)
        {
          close();
          throw new IOException("Azurite did not start; see " + new File(folder, "azurite.log"), e);
        }
      }
    }
  }

  /** https://127.0.0.1:port/account */
  public String getEndpoint() { return "https://127.0.0.1:" + port + '/' + ACCOUNT; }

  public String getAccountKey() { return accountKey; }

  @Override
  public void close()
  {
    process.destroy();
    try
    {
      process.waitFor(10, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public static final String ACCOUNT = "cloud";

  private final int port;
  private final String accountKey;
  private final Process process;
}
