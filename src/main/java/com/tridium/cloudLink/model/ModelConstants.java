/*
 * Shared tag names and ids for model and history tagging; the model id tag is also kept in escaped
 * form so it can be used as a slot name.
 */
package com.tridium.cloudLink.model;

import com.tridium.util.EscUtil;

import javax.baja.tag.Id;

public final class ModelConstants
{
  private ModelConstants() { }

  public static final String MODEL_ID_TAG = "nc:modelId";
  public static final String ESCAPED_MODEL_ID_TAG = EscUtil.slot.escape(MODEL_ID_TAG);
  public static final Id MODEL_ID = Id.newId(MODEL_ID_TAG);

  public static final String HISTORY_POINTS = "historyPoints";

  public static final String HISTORY_ID_TAG = "n:history";
  public static final Id HISTORY_ID = Id.newId(HISTORY_ID_TAG);
}
