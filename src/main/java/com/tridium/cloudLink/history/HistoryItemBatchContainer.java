package com.tridium.cloudLink.history;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.baja.sys.BAbsTime;

/**
 * Gathers history records into messages of a message handler: each record is added to the handler,
 * and the message is full once one more record of the last one's size would take the handler's size
 * past the maximum message size. The batch remembers the latest record time of each history in it.
 */
public class HistoryItemBatchContainer
  implements ICloudLinkBatchContainer<HistoryBatchWrapper, HistoryItemWrapper>
{
  /**
   * @param maxMessageSize the size a message stays within
   * @param toMessage makes the handler's message; its argument tells whether it is the last one
   * @param add adds a record to the handler's message and gives the message's size
   */
  public HistoryItemBatchContainer(int maxMessageSize, Function<Boolean, IMessage> toMessage,
                                   ToIntFunction<HistoryItemWrapper> add)
  {
    this.maxMessageSize = maxMessageSize;
    this.toMessage = toMessage;
    this.add = add;
  }

  @Override
  public boolean add(HistoryItemWrapper item)
  {
    int size = add.applyAsInt(item);
    // The last record's size estimates the next one's; the first record of a message gives none.
    if (lastSize > 0) recordSize = size - lastSize;
    lastSize = size;
    lastTimes.merge(item.getHistoryItem().getHistoryId().encodeToString(),
      item.getHistoryItem().getRecord().getTimestamp(), (a, b) -> b.isAfter(a) ? b : a);
    return size + recordSize > maxMessageSize;
  }

  @Override
  public HistoryBatchWrapper makeBatch(boolean isFinal)
  {
    HistoryBatchWrapper batch = new HistoryBatchWrapper(toMessage.apply(isFinal), lastTimes);
    lastTimes = new HashMap<>();
    lastSize = 0;
    return batch;
  }

  @Override
  public boolean hasData()
  {
    return !lastTimes.isEmpty();
  }

  private final int maxMessageSize;
  private final Function<Boolean, IMessage> toMessage;
  private final ToIntFunction<HistoryItemWrapper> add;
  private Map<String, BAbsTime> lastTimes = new HashMap<>();
  private int lastSize;
  private int recordSize;
}
