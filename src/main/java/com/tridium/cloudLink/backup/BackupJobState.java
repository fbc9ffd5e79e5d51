/*
 * Holds a backup BJob together with the CompletableFuture tied to it and the notes and retention
 * policy the backup was requested with. Every field is final and set once in the constructor, and
 * the constructor checks no argument for null.
 */
package com.tridium.cloudLink.backup;

import java.util.concurrent.CompletableFuture;

import javax.baja.job.BJob;

public class BackupJobState
{
  public BackupJobState(final BJob job, final CompletableFuture<Void> future, final String notes, final BCloudBackupRetentionPolicy retention)
  {
    this.job = job;
    this.future = future;
    this.notes = notes;
    this.retention = retention;
  }
  
  public String getNotes()
  {
    return notes;
  }
  public BCloudBackupRetentionPolicy getRetentionPolicy()
  {
    return retention;
  }

  public BJob getJob()
  {
    return job;
  }
  public CompletableFuture<Void> getFuture()
  {
    return future;
  }
  
  private final BJob job;
  private final CompletableFuture<Void> future;
  private final String notes;
  private final BCloudBackupRetentionPolicy retention;
}
