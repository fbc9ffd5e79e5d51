// Stand-in for the host framework: where the station's security material comes from.
package com.tridium.nre.security;

public interface ISecurityInfoProvider
{
  KeyRing getKeyRing();
}
