package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the JSON objects of a model (the model discovery's entries) as they are, keyed by their
 * "cloudId"; an object without one is keyed by a cloud id the config makes.
 */
public class ForgeFileJsonObjectSerializer implements IForgeModelEntitySerializer<JSONObject>, AutoCloseable
{
  public ForgeFileJsonObjectSerializer(BForgeModelChannelConfig config,
                                       Map<String, Object> properties,
                                       ModelEncoderPlugin plugin)
  {
    this.config = config;
    this.plugin = plugin;
  }

  @Override
  public void serialize(JSONObject entity) throws IOException
  {
    String cloudId = entity.optString(CLOUD_ID, "");
    plugin.key(cloudId.isEmpty() ? config.getCloudIdFunction().apply(null) : cloudId);
    plugin.value(entity);
  }

  @Override
  public void close()
  {
    plugin = null;
  }

  private static final String CLOUD_ID = "cloudId";

  private final BForgeModelChannelConfig config;
  private ModelEncoderPlugin plugin;
}
