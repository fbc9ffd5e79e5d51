package com.tridium.cloudLink.history;

import com.tridium.cloudLink.util.ICloudLinkBatchContainer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Turns history records into batches: each next() fills the container until it is full or the
 * records run out, and makes its batch; the last batch is made final. After abort() no more batches
 * are made.
 */
public class HistoryBatchIterator<B>
  implements Iterator<B>
{
  public HistoryBatchIterator(Iterator<HistoryItemWrapper> items, ICloudLinkBatchContainer<B, HistoryItemWrapper> container)
  {
    this.items = items;
    this.container = container;
  }

  @Override
  public boolean hasNext()
  {
    return !aborted && (items.hasNext() || container.hasData());
  }

  @Override
  public B next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    while (items.hasNext())
    {
      if (container.add(items.next()))
      {
        return container.makeBatch(!items.hasNext());
      }
    }
    return container.makeBatch(true);
  }

  /**
   * Stops the batches: hasNext() is false from now on.
   */
  public void abort()
  {
    aborted = true;
  }

  private final Iterator<HistoryItemWrapper> items;
  private final ICloudLinkBatchContainer<B, HistoryItemWrapper> container;
  private volatile boolean aborted;
}
