package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DevTestComponentTest
{
  /** The developer service is refused its licence; behind that check, its test host ids name the
   *  RPK system and resetConnector gives the system a new id and key that authenticate once claimed. */
  @Test
  void resetConnectorGivesANewSystem() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      BRpkAuthenticator rpk = cloud.rpk(null);
      BDevTestComponent devTest = new BDevTestComponent();
      rpk.add("devTest", devTest);
      cloud.start();
      assertTrue(devTest.isFatalFault());
      assertEquals("Feature not licensed: tridium:developer", devTest.getFaultCause());

      assertTrue(devTest.makeHostId().matches("Tst(-[0-9A-F]{4}){4}"));
      devTest.setJace8000(true);
      assertTrue(devTest.makeHostId().matches("Tst-TITAN(-[0-9A-F]{4}){4}"));
      devTest.setJace8000(false);
      String systemId = rpk.getSystemId();
      String publicKey = rpk.getSystemPublicKey();
      assertTrue(systemId.matches("N4:[^:]+:Tst(-[0-9A-F]{4}){4}"), systemId);

      devTest.resetConnector();
      assertNotEquals(systemId, rpk.getSystemId());
      assertTrue(rpk.getSystemId().matches("N4:[^:]+:Tst(-[0-9A-F]{4}){4}"), rpk.getSystemId());
      assertNotEquals(publicKey, rpk.getSystemPublicKey());
      assertFalse(rpk.isRegistered());

      cloud.service.claim(rpk.getSystemId(), "N4", rpk.getSystemPublicKey());
      cloud.service.provision(rpk.getSystemId());
      rpk.reauthenticate();
      CloudIdentity.await(rpk::isAuthenticated, "authentication of the new system");
    }
  }
}
