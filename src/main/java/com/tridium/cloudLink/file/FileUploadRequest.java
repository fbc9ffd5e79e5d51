/*
 * Carries a file name and its metadata as a message that names a file rather than holding its
 * bytes, so the length is zero and asking for the payload throws.
 */
package com.tridium.cloudLink.file;

import com.tridium.cloudLink.transport.IMessage;

import java.util.Collections;
import java.util.Map;

public class FileUploadRequest implements IMessage
{
  public FileUploadRequest(String fileName, Map<String, String> metadata)
  {
    this.name = fileName;
    // Wraps the caller's map as a read-only view rather than copying it, so later changes to that
    // map still show through; a null map throws here.
    this.metadata = Collections.unmodifiableMap(metadata);
  }

  public String getFileName() { return this.name; }

  @Override
  public int getLength() { return 0; }

  @Override
  public byte[] getPayload()
  {
    throw new UnsupportedOperationException("Method not available for files");
  }

  @Override
  public Map<String, Object> getMetadata() { return this.metadata; }

  private final String name;
  private final Map<String, Object> metadata;
}
