/*
 * Holds the authenticator, transport and channel entries that configureCCS applies to the station,
 * each group in its own map keyed by entry name.
 */
package com.tridium.cloudLink.provisioning;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CloudLinkConfiguration
{
  public CloudLinkConfiguration() {}
  
  public void addAuthenticator(ComponentConfiguration component)
  {
    // An entry whose name is already present replaces the earlier one, so each name keeps only its
    // last entry.
    authenticators.put(component.getName(), component);
  }

  public void addTransport(ComponentConfiguration component)
  {
    transports.put(component.getName(), component);
  }

  public void addChannel(ComponentConfiguration component)
  {
    channels.put(component.getName(), component);
  }

  public Collection<ComponentConfiguration> getAuthenticators()
  {
    // Returns a live view of the map values in no fixed order, and later additions show up in it.
    return authenticators.values();
  }

  public Collection<ComponentConfiguration> getTransports()
  {
    return transports.values();
  }

  public Collection<ComponentConfiguration> getChannels()
  {
    return channels.values();
  }

  private final Map<String, ComponentConfiguration> authenticators = new HashMap<>();
  private final Map<String, ComponentConfiguration> transports = new HashMap<>();
  private final Map<String, ComponentConfiguration> channels = new HashMap<>();
}
