package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.time.OffsetDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIObject;

/**
 * Handler for creating new point snapshot update messages to be sent using Forge framework via AMQP.
 */
public class ForgeAmqpSendPointValuesHandler extends ForgeAmqpHandler implements ISendPointValuesHandler
{
  /**
   * Constructs a new handler using the specified channel config.
   *
   * @param channelConfig configuration of the owning channel
   */
  public ForgeAmqpSendPointValuesHandler(BChannelConfig channelConfig)
  {
    config = (BForgeAmqpPointChannelConfig) channelConfig;
    makeMessageHeaders(COMMAND, VERSION, config);
    initializeMessage();
  }

  // region Properties

  /**
   * Returns true if this message contains data; false if empty.
   *
   * @return true if this message contains data
   */
  public boolean hasData()
  {
    return _hasData;
  }

  // endregion Properties

  // region Public Methods

  /**
   * Attempt to add a point value to the batch for sending.
   * Supports BControlPoints and "other" components.
   *
   * @param value The {@link BIObject} to add to the batch.
   */
  public int add(BIObject value)
  {
    // A null input writes nothing and returns the current size unchanged.
    if (value == null)
    {
      log.info("Unable to add item to snapshot point update; input is null");
      return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    //Use the cloud id if one is set
    String id = CloudLinkTagUtil.getCloudIdString(value).orElse(null);

    //No cloud id was set, use the last part of the nav ord
    if (id == null && value instanceof BINavNode)
    {
      BINavNode navNode = (BINavNode) value;
      // Fallback for nav nodes only. Other objects without a cloud id are skipped and logged
      // below.
      OrdQuery[] parts = navNode.getNavOrd().parse();
      id = parts[parts.length -1].toString();
    }

    if (id != null)
    {
      jsonSerializer.object();

      jsonSerializer.key(ITEM_NAME).value(id);
      if (value instanceof BControlPoint)
      {
        BControlPoint controlPoint = (BControlPoint) value;
        BStatusValue statusValue = controlPoint.getOutStatusValue();

        // The status text is wrapped in literal double quotes, so the JSON string itself contains
        // quote characters.
        jsonSerializer.key(QUALITY).value("\"" + statusValue.getStatus().toString() + "\"");
        // Time is when the point is serialized, not when its value changed. COV records use their
        // own timestamp instead.
        jsonSerializer.key(TIME).value(OffsetDateTime.now().toString());
        jsonSerializer.key(VALUE).value(Utils.getStringValue(statusValue.getValueValue()));
      }
      else
      { //TODO Once we figure out what quality means for a plain point we should update this.
        // A string of two quote characters, matching the quoted format used for control points.
        jsonSerializer.key(QUALITY).value("\"\"");
        jsonSerializer.key(TIME).value(OffsetDateTime.now().toString());
        // The object itself is passed, not a converted string as for control points.
        jsonSerializer.key(VALUE).value(value);
      }

      jsonSerializer.endObject();

      _hasData = true;
    }
    else
    {
      log.info("Unable to add item to snapshot point update; cloud id is null");
    }
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  /**
   * Attempt to add a COV record to the batch for sending.
   *
   * @param value The {@link CovRecord} to add to the batch.
   */
  public int add(CovRecord value)
  {
    if (value == null)
    {
      log.info("Unable to add item to snapshot point update; input is null");
      return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    // COV records have no id check, so getId is written as returned.
    jsonSerializer.object();
    jsonSerializer.key(ITEM_NAME).value(value.getId());
    BStatusValue statusValue = value.getStatusValue();
    jsonSerializer.key(QUALITY).value("\"" + statusValue.getStatus().toString() + "\"");
    jsonSerializer.key(TIME).value(value.getTimeStamp().toString());
    jsonSerializer.key(VALUE).value(Utils.getStringValue(statusValue.getValueValue()));
    jsonSerializer.endObject();
    _hasData = true;
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  // endregion Public Methods

  // region ISendPointValuesHandler

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // There is no empty check. An empty batch is still closed and built into a message.
    jsonSerializer.endArray();
    jsonSerializer.endObject();
    return super.toMessage(isFinal);
  }

  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture,
                                                       IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    future.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Point Snapshot Update message got error", err);
        // Send errors are reported only as false, and the exception is logged here.
        channelFuture.complete(false);
      }
      else
      {
        log.finer("Point Snapshot Update message sent successfully");
        channelFuture.complete(true);
      }
    });
    return future;
  }

  // endregion ISendPointValuesHandler

  // region Protected Methods

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();
    jsonSerializer.object();
    // Body is {"HistorySamples":[ ... ]}. Each add appends one object.
    jsonSerializer.key("HistorySamples");
    jsonSerializer.array();
    _hasData = false;
  }

  /**
   * Returns the transport used to send messages.
   *
   * @return the transport used by this handler
   */
  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendPointValuesHandler.getOperationId());
  }

  // endregion Protected Methods

  // region Private Fields

  private boolean _hasData;
  private final BForgeAmqpPointChannelConfig config;

  public static final String ITEM_NAME = "ItemName";
  public static final String QUALITY = "Quality";
  public static final String TIME = "Time";
  public static final String VALUE = "Value";
  /**
   * Same command name as the histories handler, but sent with version 1.
   */
  public static final String COMMAND = "HistoryUpdateMessage";
  public static final String VERSION = "1";
  /**
   * Length of "]}" written by toMessage.
   */
  private static final int MSG_END_SIZE = 2;

  // endregion Private Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.point");
}
