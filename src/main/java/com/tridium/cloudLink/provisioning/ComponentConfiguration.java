package com.tridium.cloudLink.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot of a provisioning configuration: its name, the module and name of its type, its facets
 * and flags as text (null when not given), its value, and the configurations of its own slots.
 */
public class ComponentConfiguration
{
  public ComponentConfiguration(String name, String module, String type, String facets, String flags, Object value)
  {
    this.name = name;
    this.module = module;
    this.type = type;
    this.facets = facets;
    this.flags = flags;
    this.value = value;
  }

  public void addProperty(ComponentConfiguration property)
  {
    properties.add(property);
  }

  public String getName() { return name; }

  public String getModule() { return module; }

  public String getType() { return type; }

  public String getFacets() { return facets; }

  public String getFlags() { return flags; }

  public Object getValue() { return value; }

  /**
   * The slot configurations, in the order they were added.
   */
  public List<ComponentConfiguration> getProperties() { return properties; }

  private final String name;
  private final String module;
  private final String type;
  private final String facets;
  private final String flags;
  private final Object value;
  private final List<ComponentConfiguration> properties = new ArrayList<>();
}
