// Stand-in for the host framework's platform daemon: writes and deletes files of the host, all in
// one message.
package com.tridium.platform.daemon.message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;

public class FileTransferMessage
  extends DaemonMessage
{
  /** A transfer to the file space of a host. */
  public FileTransferMessage(BFileSystem space) {}

  public void addDelete(FilePath path) { changes.put(path, null); }

  public void addFile(FilePath path, byte[] content) { changes.put(path, content); }

  public String process(File home, BFileSystem space)
    throws IOException
  {
    for (Map.Entry<FilePath, byte[]> e : changes.entrySet())
    {
      File f = space.getLocalFile(e.getKey());
      if (e.getValue() == null)
      {
        Files.deleteIfExists(f.toPath());
      }
      else
      {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), e.getValue());
      }
    }
    return "";
  }

  private final Map<FilePath, byte[]> changes = new LinkedHashMap<>();
}
