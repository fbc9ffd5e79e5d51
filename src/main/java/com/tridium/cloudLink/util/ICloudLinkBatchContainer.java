package com.tridium.cloudLink.util;

/**
 * Gathers items into batches of type B: items are added until the batch is full, then the batch is
 * made and a new one begins.
 */
public interface ICloudLinkBatchContainer<B, I>
{
  /**
   * Adds the item to the batch being built; true when the batch is full and must be made now.
   */
  boolean add(I item);

  /**
   * Makes the batch of the items added since the last one; isFinal tells that no other follows.
   */
  B makeBatch(boolean isFinal);

  /**
   * True when items were added since the last batch was made.
   */
  boolean hasData();
}
