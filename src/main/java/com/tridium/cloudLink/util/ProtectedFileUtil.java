package com.tridium.cloudLink.util;

import java.io.File;
import java.io.IOException;

import javax.baja.sys.Sys;

/**
 * Files the connector writes for itself (upload files and the like), kept in the station home's
 * "protected" folder, outside the folders the station's file space shows.
 */
public final class ProtectedFileUtil
{
  private ProtectedFileUtil() {}

  /**
   * The folder of that name in the protected folder, made if missing.
   */
  public static File getOrCreateProtectedFolder(String name) throws IOException
  {
    File folder = makeProtectedFile(name);
    if (!folder.isDirectory() && !folder.mkdirs())
    {
      throw new IOException("Cannot make the folder " + folder);
    }
    return folder;
  }

  /**
   * The file at that path relative to the protected folder; it is not created.
   */
  public static File makeProtectedFile(String relativePath)
  {
    return new File(new File(Sys.getStationHome(), PROTECTED_FOLDER), relativePath);
  }

  private static final String PROTECTED_FOLDER = "protected";
}
