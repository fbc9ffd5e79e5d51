package com.tridium.cloudLink.forge.auth;

/**
 * The system's answer to an RPK challenge: its id and type, the client random it added to the
 * challenge, and its signature of the challenge followed by that random.
 */
public class RpkChallengeResponseParameters extends RpkChallengeParameters
{
  public RpkChallengeResponseParameters(String systemId, String systemType, byte[] clientRandom, byte[] clientRandomSignature)
  {
    super(systemId, systemType);
    this.clientRandom = clientRandom;
    this.clientRandomSignature = clientRandomSignature;
  }

  public byte[] getClientRandom() { return clientRandom; }

  public byte[] getClientRandomSignature() { return clientRandomSignature; }

  private final byte[] clientRandom;
  private final byte[] clientRandomSignature;
}
