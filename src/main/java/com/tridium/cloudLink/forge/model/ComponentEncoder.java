package com.tridium.cloudLink.forge.model;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;

import java.io.IOException;
import java.util.function.Predicate;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.tag.Tag;

import com.tridium.sys.tag.ComponentRelations;

/**
 * Encodes a component of the model: its value document (see {@link DefaultValueDocEncoder}) with
 * the cloud id of its parent component ("parent"), its tags ("tags": {tag id: value}) and its
 * relations ("relations": [{"id": relation id, "endpoint": cloud id}]). Parents and relation
 * endpoints are named by the cloud ids the config gives them; a parent, a relation or a component
 * below the one encoded whose type the predicates leave out of the model is left out.
 */
public class ComponentEncoder
  extends DefaultValueDocEncoder
{
  public ComponentEncoder(ModelEncoderPlugin plugin)
    throws IOException
  {
    super(plugin);
  }

  public void setConfig(BForgeModelChannelConfig config)
  {
    this.config = config;
  }

  public void setComponentTypePredicate(Predicate<BComponent> componentTypePredicate)
  {
    this.componentTypePredicate = componentTypePredicate;
  }

  public void setRelationTypePredicate(Predicate<Relation> relationTypePredicate)
  {
    this.relationTypePredicate = relationTypePredicate;
  }

  /**
   * Writes the component's document as the next JSON value.
   */
  public void encode(String name, BComponent component, int depth)
    throws IOException
  {
    startDocument(name, component);
    plugin.key("d");
    plugin.value(component.getDisplayName(null));
    if (component.getParent() instanceof BComponent && included((BComponent)component.getParent()))
    {
      plugin.key("parent");
      plugin.value(CloudLinkForgeTagUtil.getOrAddCloudId(config, (BComponent)component.getParent()));
    }
    plugin.key("p");
    encodeProperties(component, depth);

    plugin.key("tags");
    plugin.startObject();
    for (Tag tag : component.tags().getAll())
    {
      plugin.key(tag.getId().getQName());
      plugin.value(tag.getValue().encodeToString());
    }
    plugin.endObject();

    plugin.key("relations");
    plugin.startArray();
    for (Relation relation : new ComponentRelations(component).getAll())
    {
      Entity endpoint = relation.getEndpoint();
      if ((relationTypePredicate == null || relationTypePredicate.test(relation)) && endpoint instanceof BComponent && included((BComponent)endpoint))
      {
        plugin.startObject();
        plugin.key("id");
        plugin.value(relation.getId().getQName());
        plugin.key("endpoint");
        plugin.value(CloudLinkForgeTagUtil.getOrAddCloudId(config, (BComponent)endpoint));
        plugin.endObject();
      }
    }
    plugin.endArray();
    plugin.endObject();
  }

  @Override
  protected boolean includeProperty(BValue value, int depth)
  {
    return super.includeProperty(value, depth) && (!(value instanceof BComponent) || included((BComponent)value));
  }

  @Override
  protected void encodeChild(String name, BComponent child, int depth)
    throws IOException
  {
    encode(name, child, depth);
  }

  private boolean included(BComponent component)
  {
    return componentTypePredicate == null || componentTypePredicate.test(component);
  }

  private BForgeModelChannelConfig config;
  private Predicate<BComponent> componentTypePredicate;
  private Predicate<Relation> relationTypePredicate;
}
