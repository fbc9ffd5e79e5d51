package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Channel which sends ad-hoc messages using the configured transport. The
 * BMessagingChannel provides two methods which can be used by other Niagara
 * components to send messages.
 */
@NiagaraType
@NiagaraProperty(name = "channelType", type = "BString", defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_MESSAGING)", flags = Flags.READONLY, override = true)
public class BMessagingChannel extends BAbstractClientChannel
{
    ///////////////////////////////////////////////////////////////
    // Property "channelType"
    ///////////////////////////////////////////////////////////////
    public static final Property channelType = newProperty(Flags.READONLY, BString.make("Messaging"), null);

    ///////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BMessagingChannel.class);

    public Type[] getServiceTypes() { return new Type[] { TYPE }; }

    /**
     * Attempt to synchronously send the provided message using the given transport type
     * within the configured time out period. If no response is received, or sending
     * fails, null will be returned.
     * @param transportType The transport which should be used to send the message.
     * @param message The message to send.
     * @return The response to the message, null if no response was received within the
     * time out period.
     */
    public IMessageResponse send(String transportType, IMessage message)
    {
        // Every failure maps to null: a configuration error thrown by sendAsync, a send failure,
        // and the timeout. The wait uses the transport's default message timeout.
        try
        {
            BAbstractTransport transport = getChannelConfig().getTransport(transportType);
            return sendAsync(transportType, message).get(transport.getDefaultMessageTimeout().getMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e)
        {
            log.log(Level.INFO, "error sending message:", e);
            return null;
        }
    }

    /**
     * Asynchronously send the desired message using the given transport type.
     * @param transportType The desired message transport.
     * @param message The message to send.
     * @return A future which resolves to the response message received.
     */
    public CompletableFuture<IMessageResponse> sendAsync(String transportType, IMessage message)
    {
        // Unlike the other channels, a configuration error is thrown to the caller here rather
        // than returned as a failed future.
        Optional<String> errMsg = checkChannelConfig();
        if (errMsg.isPresent())
            throw new IllegalStateException(errMsg.get());
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
        BAbstractTransport transport = getChannelConfig().getTransport(transportType);
        MessageWrapper<IMessage> wrapper =
                new MessageWrapper<>(message, future, transport.getMessageRetries());
        // The transport type serves both as the transport lookup key and as the queue key. Queuing
        // happens before notifyPending so the transport sees the message when woken.
        getChannelConfig().enqueueMessage(transportType, wrapper);
        transport.notifyPending();
        return future;
    }

    /**
     * Checks that the channel state is properly configured for sending messages.
     *
     * @return Optional string with any error messages.  If the channel state is
     * OK, then the optional will be empty.
     */
    private Optional<String> checkChannelConfig()
    {
        StringBuilder err = checkChannelConfigCommon(SEND_MESSAGE_ERROR);
        return err.length() > 0 ?
                Optional.of(err.substring(0, err.length() - 1))
                : Optional.empty();
    }

    private static final Logger log = Logger.getLogger("cloudLink.channel.messaging");
    private static final String SEND_MESSAGE_ERROR = "Could not send message";
}
