package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.backup.BCloudBackupCreateInfo;
import com.tridium.cloudLink.backup.BCloudBackupPolicy;
import com.tridium.cloudLink.backup.BCloudBackupPolicyContainer;
import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.msg.IBackupHandler;
import com.tridium.cloudLink.msg.IEndBackupHandler;
import com.tridium.cloudLink.msg.IStartBackupHandler;
import com.tridium.cloudLink.msg.StartBackupResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.sys.station.Station;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.backup.BBackupService;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * Cloud Link Backup Channel
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_BACKUP)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "policies",
    type = "BCloudBackupPolicyContainer",
    defaultValue = "new BCloudBackupPolicyContainer()",
    flags = 256
  )
})
public class BBackupChannel extends BAbstractClientChannel
{
  // Overrides the inherited channel type default with "Backup". BClientChannelsFolder.getChannel
  // finds a channel by comparing against its channel type.
  public static final Property channelType = newProperty(1, BString.make("Backup"), null);

  public static final Property policies = newProperty(256, new BCloudBackupPolicyContainer(), null);

//
// Property "policies"
//

/**
* Get the {@code policies} property.
* This property holds the cloud backup policies.
* @see com.tridium.cloudLink.channel.BBackupChannel#policies
*/
public BCloudBackupPolicyContainer getPolicies() { return (BCloudBackupPolicyContainer)get(policies); }

/**
* Set the {@code policies} property.
* This property holds the cloud backup policies.
* @see com.tridium.cloudLink.channel.BBackupChannel#policies
*/
public void setPolicies(BCloudBackupPolicyContainer v) { set(policies, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);

////////////////////////////////////////////////////////////////
// BIHasServiceTypes
////////////////////////////////////////////////////////////////
  
  public Type[] getServiceTypes() {
    // This channel reports only its own type as a service type.
    return new Type[] { TYPE };
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  @Override
  protected void propagateStatus()
  {
    // The inherited propagation runs first, so policies refresh after the channel's own status is
    // set. Only policies inside policy-container children of this channel are reached.
    super.propagateStatus();
    BCloudBackupPolicyContainer[] containers = getChildren(BCloudBackupPolicyContainer.class);
    for (BCloudBackupPolicyContainer container : containers)
    {
      BCloudBackupPolicy[] backupPolicies = container.getChildren(BCloudBackupPolicy.class);
      for (BCloudBackupPolicy backupPolicy : backupPolicies)
      {
        backupPolicy.updateStatus();
      }
    }
  }

  /**
   * Kicks off the backup process. The station is saved, a backup id is requested from the cloud,
   * then the backup archive is streamed and the backup is ended.
   *
   * @param job Job that runs and logs the backup.
   * @param createInfo Notes and retention policy for the backup.
   * @param cx Execution context.
   * @return A future to wait on for the backup to be completed.
   */
  public CompletableFuture<Void> backup(BJob job, BCloudBackupCreateInfo createInfo, Context cx)
  {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // A null job gives an already-failed future, with nothing logged or sent, because all progress
    // is reported through the job's log.
    if (job == null)
    {
      future.completeExceptionally(new IllegalArgumentException("BBackupChannel.backup: job can not be null"));
      return future;
    }

    // Fails before the station is saved or any message is queued.
    if (!isOperational())
    {
      log.warning("backup channel is not operational.");
      job.log().message("cloudLink", "backup.job.notOperational");
      future.completeExceptionally(new Exception("backup channel not operational"));
      return future;
    }

    // Carries the job, the caller's future, the notes and the retention policy. The start message
    // takes the notes and policy; generateBackup, which runs when the start response completes,
    // takes the job and future.
    final BackupJobState state = new BackupJobState(job, future, createInfo.getBackupNotes(), createInfo.getRetentionPolicy());

    try {
      // Save the station to disk before the backup is taken
      job.log().message("cloudLink", "backup.job.savingStation");
      // The station is saved synchronously, so the archive streamed later reflects the current
      // station.
      Station.saveSync(job, 10);
      job.log().message("cloudLink", "backup.job.creatingBackupId");

      final BChannelConfig config = getChannelConfig();
      final BAbstractTransport transport = config.getTransport(IStartBackupHandler.getOperationId());
      // A missing service or factory throws inside the try block. The returned future then fails
      // instead of the exception reaching the caller.
      final BAbstractCloudLinkHandlerFactory msgFactory = getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
          .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
      final IStartBackupHandler handler = msgFactory.getMessageHandler(IStartBackupHandler.class, config);

      final BUser user = cx != null ? cx.getUser() : null;
      // With no context or no user in it (a scheduled backup), the name is empty.
      final String userName = user != null ? user.getUsername() : "";

      handler.add(state.getNotes(), state.getRetentionPolicy(), userName);
      final CompletableFuture<StartBackupResult> responseFuture = new CompletableFuture<>();
      final MessageWrapper<IMessage> wrapper = new MessageWrapper<IMessage>(handler.toMessage(true),
                                                                            handler.getFuture(responseFuture),
                                                                            transport.getMessageRetries());
      // On error the caller's future fails with that error. On success the archive is built on
      // whichever thread completes the response future; a failure to build or end it fails the
      // caller's future too.
      responseFuture.whenComplete((response, err) -> {
        if (err != null) {
          future.completeExceptionally(err);
        } else {
          try {
            generateBackup(state, response);
          } catch (Exception ex) {
            future.completeExceptionally(ex);
          }
        }
      });

      // The message is queued under the start operation id before the transport is notified, so
      // the transport finds it pending.
      getChannelConfig().enqueueMessage(IStartBackupHandler.getOperationId(), wrapper);
      transport.notifyPending();
    } catch (Exception ex) {
      future.completeExceptionally(ex);
    }

    return future;
  }

  // Streams the backup archive through the backup handler, then sends the end message carrying the
  // id from the start response.
  private void generateBackup(BackupJobState state, StartBackupResult backupInfo) {
    state.getJob().log().message("cloudLink", "backup.job.blocksWritten");
    final BChannelConfig config = getChannelConfig();
    BAbstractTransport transport = config.getTransport(IBackupHandler.getOperationId());
    BAbstractCloudLinkHandlerFactory msgFactory = getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    final IBackupHandler handler = msgFactory.getMessageHandler(IBackupHandler.class, config);

    final BBackupService backupService = (BBackupService)Sys.getService(BBackupService.TYPE);
    try {
      // If zipping fails, the future fails and no end message is sent for the backup id.
      backupService.zip(state.getJob(), handler.getStream(), true);
    } catch (Exception ex) {
      state.getFuture().completeExceptionally(ex);
      return;
    }

    state.getJob().log().message("cloudLink", "backup.job.committedBackup");
    // Each step looks up its own transport and factory, because the config resolves the transport
    // per operation id.
    transport = config.getTransport(IEndBackupHandler.getOperationId());
    msgFactory = getConnectionService()
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    final IEndBackupHandler endHandler = msgFactory.getMessageHandler(IEndBackupHandler.class, config);
    endHandler.add(backupInfo.getBackupId());
    // The caller's future is given to the end handler. The future returned by backup therefore
    // completes only once the end-backup reply is handled.
    final MessageWrapper<IMessage> wrapper = new MessageWrapper<IMessage>(endHandler.toMessage(true),
                                                                          endHandler.getFuture(state.getFuture()),
                                                                          transport.getMessageRetries());
    // Success is logged only when the future completes without an error.
    state.getFuture().whenComplete((response, err) -> {
      if (err == null) {
        state.getJob().log().message("cloudLink", "backup.job.backupSuccess");
      }
    });

    getChannelConfig().enqueueMessage(IEndBackupHandler.getOperationId(), wrapper);
    transport.notifyPending();
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
