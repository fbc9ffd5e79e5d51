package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.nre.util.NamedThreadFactory;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel that sends a heartbeat.  This sends a heartbeat using the send
 * heartbeat message handler (ISendHeartbeatHandler).
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "channelType",
                type = "BString",
                defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HEARTBEAT)",
                flags = Flags.READONLY,
                override = true
        ),
        @NiagaraProperty(
                name = "frequency",
                type = "BRelTime",
                defaultValue = "BRelTime.make(300000L)",    //5 minutes
                facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeMinutes(1440))")
        )
})
@NiagaraAction(
        name = "sendHeartbeat"
)
public class BHeartbeatChannel extends BAbstractClientChannel implements Runnable, Callable<Boolean>
{
/*- ------------------------------------------------------------------------------------------------------------*/
/*- Property "channelType"                                            -*/
/*- ------------------------------------------------------------------------------------------------------------*/

    public static final Property channelType = newProperty(Flags.READONLY, BString.make("Heartbeat"), null);

/*- ------------------------------------------------------------------------------------------------------------*/
/*- Property "frequency" - Frequency in minutes to send a heartbeat message.-*/
/*- ------------------------------------------------------------------------------------------------------------*/

    public BRelTime getFrequency() { return (BRelTime)get(frequency); }
    public void setFrequency(BRelTime v) { set(frequency, v, null); }
    public static final Property frequency = newProperty(0, BRelTime.make(5 * 60_000L), BFacets.make("min", BRelTime.makeMinutes(1), "max", BRelTime.makeMinutes(1440)));

/*- ------------------------------------------------------------------------------------------------------------*/
/*- Action "sendHeartbeat"                                            -*/
/*- ------------------------------------------------------------------------------------------------------------*/

    public void sendHeartbeat() { invoke(sendHeartbeat, null, null); }
    public static final Action sendHeartbeat = newAction(0, null);

/*- ------------------------------------------------------------------------------------------------------------*/

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHeartbeatChannel.class);
    public Type[] getServiceTypes() { return new Type[] {TYPE}; }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Component Life Cycle Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void fwStarted()
    {
        super.fwStarted();

        // On a fatal fault no executor is created. Later start requests and one-time sends then
        // only log a warning.
        if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true))
        {
            return;
        }
        log.finest(() -> "Heartbeat channel started");
        startExecutor();

        //Add listener to start task when connection service is ready.
        getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() ->
        {
            if (isOperational())
            {
                startTask();
            }
            else
            {
                log.finest(() -> "Heartbeat task not started because channel is disabled");
            }
        }));
    }

    @Override
    protected void fwChanged(Property prop)
    {
        super.fwChanged(prop);

        // Before start and after stop there is no executor, so property changes are ignored.
        if (!isRunning())
        {
            return;
        }

        // Status writes made by run() also arrive here. Because the task is already scheduled,
        // startTask then only logs.
        if (prop.equals(status))
        {
            log.finest(() -> "Heartbeat channel 'status' property changed");

            if (getStatus().isDisabled())
            {
                stopTask(false);
            }
            else
            {
                startTask();
            }
        }
        else if (prop.equals(frequency))
        {
            log.finest(() -> "Heartbeat channel 'frequency' property changed");
 
            if (isOperational())
            {
                stopTask(false);
                // The stop has to come first; otherwise startTask finds the old future and keeps
                // the old rate. The in-progress send is left to finish because stopTask is given
                // false.
                startTask();   //this will pick up the new rate value if channel is enabled.
            }
            else
            {
                log.finest(() -> "Heartbeat task not started because channel is not operating");
            }
        }
    }

    @Override
    protected void fwStopped()
    {
        log.finest(() -> "Heartbeat channel stopped");
        stopExecutor();
        super.fwStopped();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Task Execution Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Starts the task executor, which is a scheduled thread pool
     * used to run the heartbeat tasks.
     */
    protected void startExecutor()
    {
        log.finest(() -> "Heartbeat channel executor started");
        executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("cloudLink.channel.heartbeat"));
    }

    /**
     * Stops the task executor immediately.
     */
    protected void stopExecutor()
    {
        if (executor != null)
        {
            log.finest(() -> "Heartbeat channel executor stopped");

            try
            {
                // Any running heartbeat is interrupted; its wait in run() then ends with
                // InterruptedException.
                executor.shutdownNow();
            }
            finally
            {
                executor = null;
                heartbeatTaskFuture = null;
            }
        }
    }

    /**
     * Starts the task to send heartbeat messages
     */
    protected void startTask()
    {
        log.finest(() -> "Heartbeat channel task started");

        if (executor != null)
        {
            // Scheduling only happens while no task is held, so a repeated start only logs.
            // Callers that need a new rate must call stopTask first.
            if (heartbeatTaskFuture == null)
            {
                int rate = getFrequency().getMinutes();
                // The first run waits one full period, so after a start or a frequency change the
                // next heartbeat is one period away. The executor has one thread, so fixed-rate
                // runs never overlap; a run that overruns its period delays the next run rather
                // than adding a parallel one.
                heartbeatTaskFuture = executor.scheduleAtFixedRate(this, rate, rate, TimeUnit.MINUTES);
            }
            else
            {
                log.finest("Heartbeat task start requested but it was already running");
            }
        }
        else
        {
            log.warning("Heartbeat channel task failed to start, no task executor");
        }
    }


    /**
     * Stops the task to send heartbeat messages
     *
     * @param mayInterruptIfRunning flag to interrupt running task.
     */
    protected void stopTask(boolean mayInterruptIfRunning)
    {
        log.finest(() -> "Heartbeat channel task stopped");

        if (heartbeatTaskFuture != null)
        {
            try
            {
                // Cancelling prevents future runs. A send already in progress is interrupted only
                // when the flag is true.
                heartbeatTaskFuture.cancel(mayInterruptIfRunning);
            }
            finally
            {
                heartbeatTaskFuture = null;
            }
        }
        else
        {
            log.warning("Heartbeat stop task was skipped, no task was scheduled");
        }
    }

    /**
     * Wrapper for schedule heartbeat that disregards the return value
     *
     * @see com.tridium.cloudLink.channel.BHeartbeatChannel#scheduleSingleHeartbeat()
     */
    public void doSendHeartbeat()
    {
        scheduleSingleHeartbeat();
    }

    /**
     * Starts a one-time task to send a single heartbeat message.  It doesn't
     * interfere with the normal scheduled frequency heartbeat.  It starts
     * after 1 sec to allow the calling method to finish.
     *
     * @return Future for the single scheduled heartbeat task, or null if the task could not be scheduled.
     */
    private ScheduledFuture<Boolean> scheduleSingleHeartbeat()
    {
        if (executor != null)
        {
            log.finest(() -> "Heartbeat channel one-time task started");

            // The 1 second delay lets the action invocation return before the send starts.
            return (executor.schedule((Callable<Boolean>) this, 1, TimeUnit.SECONDS));
        }
        else
        {
            log.warning("Heartbeat channel one-time task failed to start, no task executor");
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Heartbeat Message Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets up asynchronous sending of heartbeat and returns future
     * with a reference to the CompletableFuture that will be returned when
     * the asynchronous operation finishes.  The future will finish when the
     * heartbeat has been sent.
     *
     * @return Future whose value indicates if heartbeat was sent successfully.
     */
    public CompletableFuture<Boolean> heartbeat()
    {
        // Check if channel is configured for proper behavior, return exception if not.
        Optional<String> errMsg = checkChannelConfig();
        // A configuration problem is returned as a failed future. A missing service or factory
        // below throws directly instead; run() handles that through its RuntimeException catch.
        if (errMsg.isPresent())
        {
            CompletableFuture<Boolean> rv = new CompletableFuture<>();
            rv.completeExceptionally(new IllegalStateException(errMsg.get()));
            return rv;
        }

        //Exit early if the authenticator is not registered
        boolean registered = getChannelConfig().getAuthenticator(ISendHeartbeatHandler.getOperationId())
                                          .isRegistered();
        // An unregistered authenticator is reported as a plain false, not as an error.
        if (!registered)
        {
            return CompletableFuture.completedFuture(false);
        }

        BAbstractTransport transport = getChannelConfig().getTransport(ISendHeartbeatHandler.getOperationId());
        if (!transport.canSend())
        {
            CompletableFuture<Boolean> rv = new CompletableFuture<>();
            rv.complete(false);
            log.warning("Heartbeat message not sent because transport cannot send messages");
            return rv;
        }

        BAbstractCloudLinkHandlerFactory msgFactory =
                (BAbstractCloudLinkHandlerFactory) getConnectionService()
                        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
                        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

        BChannelConfig config = getChannelConfig();
        ISendHeartbeatHandler heartbeatHandler = msgFactory.getMessageHandler(ISendHeartbeatHandler.class, config);

        CompletableFuture<Boolean> rv = sendMessage(heartbeatHandler, transport);
        return rv;
    }

    /**
     * Asynchronously sends the heartbeat message by queueing it on the channel
     * config and notifying the transport.
     *
     * @param heartbeatHandler Handler used to build the heartbeat message.
     * @param transport        Transport to use to send message.
     * @return Future whose value indicates if heartbeat was sent successfully.
     */
    private CompletableFuture<Boolean> sendMessage(ISendHeartbeatHandler heartbeatHandler,
                                                   BAbstractTransport transport)
    {
        CompletableFuture<Boolean> responseFuture = new CompletableFuture<>();
        MessageWrapper<IMessage> wrapper =
                new MessageWrapper<>(
                        heartbeatHandler.toMessage(true),
                        heartbeatHandler.getFuture(responseFuture), transport.getMessageRetries());
        // The message is queued before the transport is notified, so the transport finds it when
        // woken.
        getChannelConfig().enqueueMessage(ISendHeartbeatHandler.getOperationId(), wrapper);
        transport.notifyPending();
        return responseFuture;
    }

    /**
     * Checks that the channel state is properly configured for sending heartbeat
     * messages.
     *
     * @return Optional string with any error messages.  If the channel state is
     * OK, then the optional will be empty.
     */
    private Optional<String> checkChannelConfig()
    {
        StringBuilder err = checkChannelConfigCommon(HEARTBEAT_ERROR);
        // An empty builder means no error. Otherwise the last character of the collected text is
        // dropped.
        return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Runnable Implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Implements Runnable, called by the task executor at the scheduled rate.
     * Initiates heartbeat message, and then waits to get response.
     */
    @Override
    public void run()
    {
        CompletableFuture<Boolean> future = null;

        int timeout = getTimeout();
        try
        {
            future = heartbeat();
            // The wait is bounded by getTimeout(), which stays below the period. A slow response
            // therefore cannot push the following run back on the single executor thread.
            Boolean result = future.get(timeout, TimeUnit.SECONDS);

            // Success clears the down flag and the fault cause. Every other outcome below sets
            // both.
            if (result)
            {
                setStatus(BStatus.makeDown(getStatus(), false));
                setFaultCause("");
            }
            else
            {
                setStatus(BStatus.makeDown(getStatus(), true));
                setFaultCause("Heartbeat message failed.");
            }
        }
        catch (ExecutionException exExcept)
        {
            Throwable cause = exExcept.getCause();
            log.log(Level.WARNING, "Heartbeat send task failed with exception ", cause);
            setStatus(BStatus.makeDown(getStatus(), true));
            setFaultCause(cause.getLocalizedMessage());
        }
        catch (InterruptedException interExcept)
        {
            log.log(Level.WARNING, "Heartbeat send task was interrupted");
            setStatus(BStatus.makeDown(getStatus(), true));
            setFaultCause("Heartbeat send task was interrupted");
        }
        catch (TimeoutException e)
        {
            log.log(Level.WARNING, "Heartbeat send task timed out, no response after" + timeout + " seconds");
            setStatus(BStatus.makeDown(getStatus(), true));
            setFaultCause("Heartbeat send task timed out, no response");
            // Cancelling completes the future with a CancellationException, so a response that
            // arrives later has no effect on it.
            if (future != null)
            {
                future.cancel(true);
            }
        }
        catch (RuntimeException except)
        {
            log.log(Level.WARNING, "A runtime exception occurred while sending the Heartbeat message", except);
            setStatus(BStatus.makeDown(getStatus(), true));
            setFaultCause(except.getLocalizedMessage());
        }
        catch (Error error)
        {
            log.log(Level.WARNING, "An error occurred while sending the Heartbeat message", error);
            setStatus(BStatus.makeDown(getStatus(), true));
            setFaultCause(error.getLocalizedMessage());
        }
    }

    /**
     * Implements Callable method, called by Task executor.
     * Initiates heartbeat message, and then waits to get response.
     */
    @Override
    public Boolean call() throws Exception
    {
        CompletableFuture<Boolean> future = null;
        Boolean result = false;
        try
        {
            future = heartbeat();
            // This runs on the same single thread as the scheduled task. A one-time send can hold
            // back a scheduled heartbeat for up to the full 2 minutes.
            result = future.get(HEARTBEAT_TIMEOUT_MINUTES, TimeUnit.MINUTES);

            if (result)
            {
                log.info("Heartbeat one-time send task was successful");
            }
            else
            {
                log.warning("Heartbeat one-time send task failed");
            }
        }
        catch (ExecutionException exExcept)
        {
            Throwable cause = exExcept.getCause();
            log.log(Level.WARNING, "Heartbeat one-time send task failed with exception ", cause);
        }
        catch (InterruptedException interExcept)
        {
            log.log(Level.WARNING, "Heartbeat one-time send task was interrupted");
        }
        catch (TimeoutException e)
        {
            log.log(Level.WARNING, "Heartbeat one-time send task timed out, no response after" + HEARTBEAT_TIMEOUT_MINUTES + " minutes");
            if (future != null)
            {
                future.cancel(true);
            }
        }
        return result;
    }

    /**
     * Returns time to wait for heartbeat response.
     * This timeout is kept below the heartbeat frequency
     * so that waiting for a response does not overlap
     * the next heartbeat.
     *
     * @return Time in seconds to wait for heartbeat response.
     */
    private int getTimeout()
    {

        // This is to prevent the potential situation where heartbeat requests
        // could go out in rapid succession.  Right now, it is set to 75%
        // of the frequency, but it may be tuned.
        int timeout = ((int) getFrequency().getSeconds() / 4) * 3;
        return timeout;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private/Protected Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private final static Logger log = Logger.getLogger("cloudLink.channel.heartbeat");

    private static final String HEARTBEAT_ERROR = "Could not send heartbeat";

    private static final int HEARTBEAT_TIMEOUT_MINUTES = 2;

    private final static int THREAD_POOL_SIZE = 2;
    private ScheduledThreadPoolExecutor executor;
    // Heartbeat task
    private ScheduledFuture<?> heartbeatTaskFuture;

}
