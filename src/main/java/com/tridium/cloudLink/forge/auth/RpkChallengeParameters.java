package com.tridium.cloudLink.forge.auth;

/**
 * What the system sends to ask for an RPK challenge: its id and type.
 */
public class RpkChallengeParameters
{
  public RpkChallengeParameters(String systemId, String systemType)
  {
    this.systemId = systemId;
    this.systemType = systemType;
  }

  public String getSystemId() { return systemId; }

  public String getSystemType() { return systemType; }

  private final String systemId;
  private final String systemType;
}
