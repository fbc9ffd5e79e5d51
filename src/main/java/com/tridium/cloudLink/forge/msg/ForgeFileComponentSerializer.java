package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ComponentEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.model.BComponentExportPolicy;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;

/**
 * Encodes components through a ComponentEncoder. It must be closed to release the encoder.
 */
public class ForgeFileComponentSerializer implements IForgeModelEntitySerializer<BComponent>, AutoCloseable
{
  /**
   * Creates a new instance of this serializer.
   *
   * @param config The owning channel's config.
   * @param properties Properties associated with the owning operation.
   * @param plugin The model encoder plugin.
   * @throws IOException if an I/O error occurs.
   */
  public ForgeFileComponentSerializer(BForgeModelChannelConfig config,
                                      Map<String, Object> properties,
                                      ModelEncoderPlugin plugin)
    throws IOException
  {
    this.config = config;
    this.plugin = plugin;
    encoder = new ComponentEncoder(plugin);
    // Transient slots are left out of the encoded model.
    encoder.setEncodeTransients(false);
    encoder.setConfig(config);
    // A component export policy under "policy" filters the types; another policy (the model
    // discovery's, whose entities are JSON objects) leaves every type in.
    if (properties.get("policy") instanceof BComponentExportPolicy)
    {
      BComponentExportPolicy policy = (BComponentExportPolicy) properties.get("policy");
      encoder.setComponentTypePredicate(policy.getComponentTypeIncludedInModel());
      encoder.setRelationTypePredicate(policy.getRelationTypeIncludeInModel());
    }
  }

  // region IForgeModelEntitySerializer

  @Override
  public void serialize(BComponent component) throws IOException
  {
    String cloudId = CloudLinkForgeTagUtil.getOrAddCloudId(config, component);
    // The key is written before encode, so the encoded component is keyed by its cloud id.
    plugin.key(cloudId);
    encoder.encode(component.getName(), component, 0);
  }

  // endregion IForgeModelEntitySerializer

  // region AutoCloseable

  @Override
  public void close() throws IOException
  {
    if (encoder != null)
    {
      encoder.close();
      // Cleared so that a second close does nothing.
      encoder = null;
    }
  }

  // endregion AutoCloseable

  // region Fields

  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");

  private final BForgeModelChannelConfig config;
  private final ModelEncoderPlugin plugin;
  private ComponentEncoder encoder;

  // endregion Fields
}
