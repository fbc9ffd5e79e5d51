/*
 * Writes history import components into a model through a component encoder, passing over
 * histories whose full ID is in the "historyPoints" property set. The constructor builds one
 * encoder that skips transient slots, and when a component export policy is set it also filters
 * component and relation types. For each import that is not skipped, serialize stores the full ID
 * on the import, writes its cloud ID as the key and then encodes it at depth 0. close closes the
 * encoder.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ComponentEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.model.BComponentExportPolicy;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

public class ForgeFileHistoryImportSerializer implements IForgeModelEntitySerializer<BHistoryImport>, AutoCloseable
{
  /**
   * Creates a new instance of this serializer.
   *
   * @param config The owning channel's config.
   * @param properties Properties associated with the owning operation.
   * @param plugin The model encoder plugin.
   * @throws IOException if an I/O error occurs.
   */
  @SuppressWarnings("unchecked")
  public ForgeFileHistoryImportSerializer(BForgeModelChannelConfig config,
                                          Map<String, Object> properties,
                                          ModelEncoderPlugin plugin)
    throws IOException
  {
    this.config = config;
    this.plugin = plugin;
    encoder = new ComponentEncoder(plugin);
    encoder.setEncodeTransients(false);
    encoder.setConfig(config);
    // Without a component export policy under "policy", every component and relation type is kept.
    if (properties.get("policy") instanceof BComponentExportPolicy)
    {
      BComponentExportPolicy policy = (BComponentExportPolicy) properties.get("policy");
      encoder.setComponentTypePredicate(policy.getComponentTypeIncludedInModel());
      encoder.setRelationTypePredicate(policy.getRelationTypeIncludeInModel());
    }
    // When "historyPoints" is absent, the set is empty, so every import is serialized.
    historyIdsWithPoints = (Set<String>) properties.getOrDefault("historyPoints", Collections.emptySet());
  }

  // region IForgeModelEntitySerializer

  @Override
  public void serialize(BHistoryImport historyImport) throws IOException
  { //Only add Histories without points
    // The shorthand history ID is resolved against the device's name, so it can match the encoded
    // IDs in the set.
    BHistoryId histId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());
    if (!historyIdsWithPoints.contains(histId.encodeToString()))
    {
      // The resolved ID is stored on the import as the escaped "n:history" string slot before
      // encoding, so the encoded output includes it.
      CompUtil.setOrAdd(historyImport, SlotPath.escape("n:history"), BString.make(historyImport.getHistoryId()
          .fromShorthand(historyImport.getDevice().getName())
          .encodeToString()), 81921, BFacets.NULL, null);

      String cloudId = CloudLinkForgeTagUtil.getOrAddCloudId(config, historyImport);
      // The key goes to the plugin before encode, which ties the encoded component to its cloud
      // ID.
      plugin.key(cloudId);
      encoder.encode(historyImport.getName(), historyImport, 0);
    }
  }

  // endregion IForgeModelEntitySerializer

  // region AutoCloseable
  @Override
  public void close() throws IOException
  {
    if (encoder != null)
    {
      encoder.close();
    }
  }
  // endregion AutoCloseable

  // region Fields

  protected static final Logger log = Logger.getLogger("cloudLink.channel.model");

  private final BForgeModelChannelConfig config;
  private final ModelEncoderPlugin plugin;
  private final ComponentEncoder encoder;

  Set<String> historyIdsWithPoints;
  // endregion Fields
}
