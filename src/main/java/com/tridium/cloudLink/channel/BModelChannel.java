package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.model.BModelExportPolicy;
import com.tridium.cloudLink.model.BModelExportPolicyContainer;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A channel that iterates over model export policies, encoding the exported
 * components into msgs and sending them on the configured transport, or
 * uploading them as files.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(name = "channelType", type = "BString",
                     defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_MODEL)",
                     flags = Flags.READONLY, override = true),
    @NiagaraProperty(name = "policies", type = "BModelExportPolicyContainer",
                     defaultValue = "new BModelExportPolicyContainer()", flags = 256)
})
public class BModelChannel extends BAbstractClientChannel
{
    ///////////////////////////////////////////////////////////////////////////
    // Property "channelType"
    ///////////////////////////////////////////////////////////////////////////
    public static final Property channelType = newProperty(Flags.READONLY, BString.make("Model"), null);

    ///////////////////////////////////////////////////////////////////////////
    // Property "policies"
    ///////////////////////////////////////////////////////////////////////////
    public BModelExportPolicyContainer getPolicies() { return (BModelExportPolicyContainer)get(policies); }
    public void setPolicies(BModelExportPolicyContainer v) { set(policies, v, null); }
    public static final Property policies = newProperty(256, new BModelExportPolicyContainer(), null);

    ///////////////////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BModelChannel.class);

    public Type[] getServiceTypes() { return new Type[] { TYPE }; }

    /**
     * Initiates sending a model exported with the given model export policy.
     * This opens a model to track this running export, encodes the components
     * found using this policy and sends them on the transport,
     * then closes the model to complete the export operation.
     *
     * @param policy The model export policy to use to encode exported components.
     * @return A future which completes when the model is finished sending.
     */
    public CompletableFuture<Map<String, Object>> sendModel(BModelExportPolicy policy)
    {
        final BJob job = policy.getJob();

        Optional<String> errMsg = checkChannelConfig();
        if (errMsg.isPresent())
        {
            CompletableFuture<Map<String, Object>> exFuture = new CompletableFuture<>();
            exFuture.completeExceptionally(new IllegalStateException(errMsg.get()));
            return exFuture;
        }
        BAbstractModelChannelConfig config = (BAbstractModelChannelConfig)getChannelConfig();
        Optional<BCloudConnectionService> ccsOpt = getConnectionService();
        if(!ccsOpt.isPresent())
        {
            CompletableFuture<Map<String, Object>> exFuture = new CompletableFuture<>();
            exFuture.completeExceptionally(new IllegalStateException("Unable to locate Cloud Connection Service."));
            return exFuture;
        }
        BCloudConnectionService ccs = ccsOpt.get();

        Map<String, Object> modelProps = makeModelProperties(policy);
        // The results of openModel are merged into the shared map before encoding, so the handler
        // and closeModel both see them. If opening or any send fails, closeModel is skipped and
        // the returned future fails with that exception. Closing runs asynchronously, off the
        // thread that completed the last send.
        return config.openModel(job, ccs, modelProps).thenCompose(r ->
        {
            modelProps.putAll(r);
            return CompletableFuture
                .allOf(encodeEntities(job, ccs, modelProps, policy).toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));
        }).thenComposeAsync(r -> config.closeModel(job, ccs, modelProps));
    }

    /**
     * Encodes all the components found in the provided model export policy. The
     * encoded data is packaged into messages and sent onto the transport.
     * @param job The job running the export.
     * @param ccs The cloud connection service used to find the message handler factory.
     * @param modelProperties Properties of the model being exported.
     * @param policy The model export policy supplying the entities.
     * @return Futures for the sent messages, or a single exceptionally completed
     * future if encoding failed.
     */
    @SuppressWarnings({"unchecked"})
    protected List<CompletableFuture<ISendModelResult>>
        encodeEntities(BJob job,
                       BCloudConnectionService ccs,
                       Map<String, Object> modelProperties,
                       BModelExportPolicy policy)
    {
        List<CompletableFuture<ISendModelResult>> compFutures = new ArrayList<>();
        try
        {
            BAbstractTransport transport = getChannelConfig().getTransport(ISendModelEntitiesHandler.getOperationId());
            if (!transport.canSend())
                throw new IllegalStateException(lex.getText("model.transport.error"));
            int maxMsgSize = getChannelConfig().getMaxMessageSize(ISendModelEntitiesHandler.getOperationId());
            BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)ccs
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
            // The handler is closed when encoding ends, whether it finished or failed.
            try(ISendModelEntitiesHandler messageHandler = msgFactory.getMessageHandler(ISendModelEntitiesHandler.class, getChannelConfig()))
            {
                // The handler gets a read-only view. The map stays mutable for sendModel, which
                // also passes it to closeModel.
                messageHandler.setProperties(Collections.unmodifiableMap(modelProperties));
                BAbstractModelChannelConfig.checkJobStatus(job);

                job.log().message("cloudLink", "model.encoding.entities.start");
                int numEnt = 0;
                while(policy.hasNext())
                {
                    int size = messageHandler.add(policy.next());
                    logEntity(++numEnt, job);
                    // A message is sent each time the accumulated size reaches the limit. Those
                    // sends are not final; only the trailing flush below marks a message final.
                    if(size >= maxMsgSize)
                    {
                        compFutures.add(sendMessage(messageHandler, transport, false));
                        // The job status is checked at each message boundary, so encoding can stop
                        // between messages.
                        BAbstractModelChannelConfig.checkJobStatus(job);
                    }
                }
                if(messageHandler.hasData())
                {
                    compFutures.add(sendMessage(messageHandler, transport, true));
                    BAbstractModelChannelConfig.checkJobStatus(job);
                }
            }
            job.log().message("cloudLink", "model.encoding.entities.finish");
        }
        catch(Exception ex)
        {
            // Futures already created are cancelled and replaced by a single failed one. This
            // makes the allOf in sendModel fail with this exception.
            compFutures.forEach(f -> f.cancel(true));
            compFutures.clear();
            CompletableFuture<ISendModelResult> extFut = new CompletableFuture<>();
            extFut.completeExceptionally(ex);
            compFutures.add(extFut);
        }
        return compFutures;
    }

    /**
     * Builds the initial model properties map, holding the export context,
     * the policy and the station display name.
     * @param policy The model export policy which was used.
     * @return A mutable map of the model properties.
     */
    protected Map<String, Object> makeModelProperties(BModelExportPolicy policy)
    {
        // The map must be mutable because sendModel adds the openModel results to it.
        Map<String, Object> properties = new HashMap<>();
        Context ctx = policy.getContext();
        properties.put(CONTEXT_PROP, ctx);
        properties.put(POLICY_PROP, policy);
        properties.put(STATION_NAME_PROP, Sys.getStation().getStationDisplayName(ctx));
        return properties;
    }

    /**
     * Builds a message from the handler and sends it, either as a file upload
     * or through the transport queue.
     */
    protected CompletableFuture<ISendModelResult>
        sendMessage(ISendModelEntitiesHandler modelHandler, BAbstractTransport transport, boolean isFinal)
    {
        CompletableFuture<ISendModelResult> channelFuture = new CompletableFuture<>();
        IMessage message = modelHandler.toMessage(isFinal);
        // An empty batch yields no message and counts as an immediate, empty success.
        if (message == null)
        {
            channelFuture = CompletableFuture.completedFuture(new ISendModelResult(){});
        }
        else if (message instanceof FileUploadRequest)
        {
            Optional<FileUploader> fileUploaderOpt = getConnectionService()
                .flatMap(c -> c.getFileUploader(this));
            if (! fileUploaderOpt.isPresent())
            {
                log.warning("Unable to get file uploader to upload model file.");
                channelFuture.completeExceptionally(new Exception("unable to get file uploader"));
                return channelFuture;
            }
            FileUploader uploader = fileUploaderOpt.get();
            CompletableFuture<IMessageResponse> messageFuture = modelHandler.getFuture(channelFuture);
            // A successful upload completes the handler's future with a null response. An upload
            // error fails it.
            uploader.upload((FileUploadRequest) message).whenComplete((resp, err) ->
            {
                if (err != null)
                {
                    messageFuture.completeExceptionally(err);
                }
                else
                {
                    messageFuture.complete(null);
                }
            });
        }
        else
        {
            MessageWrapper<IMessage> wrapper =
                new MessageWrapper<>(message, modelHandler.getFuture(channelFuture), transport.getMessageRetries());
            getChannelConfig().enqueueMessage(ISendModelEntitiesHandler.getOperationId(), wrapper);
            transport.notifyPending();
        }
        return channelFuture;
    }

    /**
     * Checks that the channel state is properly configured for sending models.
     *
     * @return Optional string with any error messages.  If the channel state is
     * OK, then the optional will be empty.
     */
    private Optional<String> checkChannelConfig()
    {
        StringBuilder err = checkChannelConfigCommon(lex.get("cloudLink.model.error"));
        return err.length() > 0 ?
            Optional.of(err.substring(0, err.length() - 1)) :
            Optional.empty();
    }

    protected static void logEntity(int numComp, BJob job)
    {
        // Up to 100 entities, every 10th is logged; after that, every 100th. For example, 10, 20,
        // ..., 100, then 200, 300.
        int logFreq = numComp <= logUpdateLessFreq ? logUpdateMoreFreq : logUpdateLessFreq;
        if(numComp % logFreq == 0)
            job.log().message("cloudLink", "model.encoding.entities.processed.number", String.valueOf(numComp));
    }

    /** Property Keys for values added to model properties map */
    public static final String CONTEXT_PROP = "context";
    public static final String POLICY_PROP = "policy";
    public static final String AD_HOC_TAGS_PROP = "adHocTag";
    public static final String AD_HOC_RELATION_PROP = "adHocRelation";
    public static final String STATION_NAME_PROP = "stationName";

    protected static int logUpdateMoreFreq = 10;
    protected static int logUpdateLessFreq = 100;

    private static final Logger log = Logger.getLogger("cloudLink.channel.model");
}
