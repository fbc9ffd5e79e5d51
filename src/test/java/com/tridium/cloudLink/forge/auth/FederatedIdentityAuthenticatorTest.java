/*
 * Drives the federated identity authenticator against the loopback identity service that
 * CloudIdentity sets up. The shared register helper runs the device-code flow until the
 * authenticator holds a rolling certificate and reports itself authenticated. Each test then
 * checks what follows: either the manifest the service hands out, or the renewal of the rolling
 * certificate and its expiry alarm. Each test opens its own CloudIdentity in try-with-resources,
 * so the connection service is stopped, the service closed and the trust file deleted even when an
 * assertion fails. Registration, provisioning and rolling finish asynchronously, so results are
 * polled with CloudIdentity.await, every 50 ms for up to 60 s.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.transport.BHttpTransport;

import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class FederatedIdentityAuthenticatorTest
{
  /** Device-code registration, bootstrap and rolling certificates, then the manifest provisions an
   *  RPK authenticator, which is registered for IoT Hub, enabled and authenticates, and a channel
   *  property; an entry without a value gets its type's default, an entry of an unknown type is skipped. */
  @Test
  void registersAndProvisionsTheConnector() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      String rpkUrl = "https://" + cloud.service.getAddress();
      // The manifest holds two authenticator entries and one channel entry. The RPK entry points
      // both its URLs at this same loopback service, so the provisioned authenticator can
      // authenticate here. The NoSuchAuthenticator entry and the region property without a value
      // feed the skip and default rules asserted below.
      cloud.service.setManifest("{\"cloudLink\":{\"authenticators\":[{\"name\":\"rpk\",\"module\":\"cloudLinkForge\","
        + "\"type\":\"RpkAuthenticator\",\"properties\":["
        + "{\"name\":\"systemType\",\"module\":\"baja\",\"type\":\"String\",\"value\":\"N4\"},"
        + "{\"name\":\"authenticationUrl\",\"module\":\"baja\",\"type\":\"String\",\"value\":\"" + rpkUrl + "\"},"
        + "{\"name\":\"connectionInfoUrl\",\"module\":\"baja\",\"type\":\"String\",\"value\":\"" + rpkUrl + "\"}]},"
        + "{\"name\":\"unknown\",\"module\":\"cloudLinkForge\",\"type\":\"NoSuchAuthenticator\",\"properties\":[]}],"
        + "\"transports\":[],\"channels\":[{\"name\":\"messaging\",\"module\":\"cloudLink\",\"type\":\"MessagingChannel\","
        + "\"properties\":[{\"name\":\"region\",\"module\":\"baja\",\"type\":\"String\"},{\"name\":\"site\",\"module\":\"baja\",\"type\":\"String\",\"value\":\"Plant 2\"}]}]}}");
      BFederatedIdentityAuthenticator fdi = register(cloud);
      String uuid = fdi.getSystemId();

      assertEquals(BSystemRegistrationState.registered, fdi.getRegistrationState());
      // Registration leaves a bootstrap certificate in the station key store under the alias
      // FedIdBootstrap_ plus the system UUID, and writes the CA file into the user trust store.
      assertNotNull(CertManagerFactory.getInstance().getKeyStore().getCertificate("FedIdBootstrap_" + uuid));
      assertTrue(new File(Sys.getStationHome(), "security/userTrustStore/NCSFederatedIdentityCA.pem").exists());
      Map<String, Object> props = new HashMap<>();
      // With an HTTP transport and no audience, the authenticator adds exactly one property. It is
      // the alias of the rolling certificate, FedId_ plus the UUID, which is not the bootstrap
      // alias checked above.
      fdi.addMessageHandlerProperties(new BHttpTransport(), null, props);
      assertEquals(Map.of("cert-alias", "FedId_" + uuid), props);

      // A non-empty configuration identifier marks the manifest as applied; until then the
      // provisioned components may not exist yet.
      CloudIdentity.await(() -> !fdi.getProvisioning().getConfigurationIdentifier().isEmpty(), "the manifest");
      // The provisioned authenticator is found by its type name RpkAuthenticator, not by the
      // manifest's entry name rpk.
      BRpkAuthenticator rpk = (BRpkAuthenticator)cloud.ccs.getAuthenticator("RpkAuthenticator");
      assertEquals(rpkUrl, rpk.getAuthenticationUrl());
      assertEquals("Plant 2", cloud.channel.get("site").toString());
      assertEquals("", cloud.channel.get("region").toString(), "an entry without a value gets the type's default");
      assertNull(cloud.ccs.getAuthenticators().get("unknown"), "an entry of an unknown type is skipped");
      // No reauthenticate call is made here, so the provisioned authenticator has to reach the
      // authenticated state on its own.
      CloudIdentity.await(rpk::isAuthenticated, "the provisioned RPK authenticator");
      assertTrue(rpk.getEnabled());
      // An empty fault cause shows that skipping the unknown entry did not fault the federated
      // authenticator.
      assertEquals("", fdi.getFaultCause());
    }
  }

  /** A rolling certificate near its end is rolled; when rolling fails and it ends before the next
   *  weekly check, an alarm is raised, acknowledged, and cleared by the next roll. */
  @Test
  void rollsTheCertificateAndAlarmsBeforeItExpires() throws Exception
  {
    try (CloudIdentity cloud = new CloudIdentity())
    {
      // The service now issues rolling certificates that last 5 days, shorter than the 7 days
      // until the next weekly check.
      cloud.service.setRollingCertDays(5);
      BFederatedIdentityAuthenticator fdi = register(cloud);
      String host = fdi.getRegistrationHost();
      fdi.setDeviceUuidDelay(BRelTime.makeHours(1));
      // Nothing answers the roll at port 1 of loopback, so the roll fails. The 5-day certificate
      // then ends before the next weekly check, which is the case that raises the alarm.
      fdi.setRegistrationHost("127.0.0.1:1");
      fdi.checkCertExpiration();
      CloudIdentity.await(() -> fdi.getStatus().isAlarm() && fdi.getStatus().isUnackedAlarm()
        && fdi.getAuthenticationState() == BSystemAuthenticationState.authenticationFailed, "the expiry alarm and the failed roll");

      // The alarm record is read by reflection from the private alarms list of the authenticator's
      // AlarmSupport. Acknowledging needs that exact record, and index 0 is the single alarm
      // raised above.
      Field support = BFederatedIdentityAuthenticator.class.getDeclaredField("alarmSupport");
      support.setAccessible(true);
      Field open = AlarmSupport.class.getDeclaredField("alarms");
      open.setAccessible(true);
      BAlarmRecord alarm = ((List<BAlarmRecord>)open.get(support.get(fdi))).get(0);
      // A fresh record that is not the open alarm is refused with FALSE and leaves the alarm
      // unacknowledged.
      assertEquals(BBoolean.FALSE, fdi.ackAlarm(new BAlarmRecord()));
      assertEquals(BBoolean.TRUE, fdi.ackAlarm(alarm));
      // Acknowledging clears only the unacked flag. The alarm status itself stays until a roll
      // succeeds.
      assertFalse(fdi.getStatus().isUnackedAlarm());
      assertTrue(fdi.getStatus().isAlarm());

      // With 90-day certificates and the real host restored, the next check rolls successfully.
      cloud.service.setRollingCertDays(90);
      fdi.setRegistrationHost(host);
      fdi.checkCertExpiration();
      CloudIdentity.await(() -> !fdi.getStatus().isAlarm(), "the alarm to clear");
      CloudIdentity.await(() -> fdi.getAuthenticationState().isAuthenticated(), "the rolled certificate");
      X509Certificate rolled = CertManagerFactory.getInstance().getKeyStore().getCertificate("FedId_" + fdi.getSystemId());
      // 80 days is 80 × 86,400,000 ms. That is below the new 90-day lifetime but far above the old
      // 5 days, so the check holds only for a certificate issued after the switch.
      assertTrue(rolled.getNotAfter().getTime() > System.currentTimeMillis() + 80 * 86_400_000L);
    }
  }

  /** Runs the registration: the user confirms the code the authenticator shows. */
  private static BFederatedIdentityAuthenticator register(CloudIdentity cloud) throws Exception
  {
    BFederatedIdentityAuthenticator fdi = new BFederatedIdentityAuthenticator();
    fdi.setRegistrationHost(cloud.service.getAddress());
    // BRelTime.make takes milliseconds, so this is a 100 ms device UUID delay.
    fdi.setDeviceUuidDelay(BRelTime.make(100));
    cloud.ccs.getAuthenticators().add("fdi", fdi);
    cloud.start();
    // Before registration there is no certificate, so canAuthenticate is false; it is checked
    // again once registration is done.
    assertFalse(fdi.canAuthenticate());
    fdi.startRegistration();
    CloudIdentity.await(() -> !fdi.getUserCode().isEmpty(), "the user code");
    // The user is sent to the registration host's device page, with the user code as a query
    // parameter.
    assertEquals(BOrd.make("https://" + cloud.service.getAddress() + "/device?user_code=" + fdi.getUserCode()), fdi.getUserRegistrationUrl());
    // approve plays the user confirming the code and returns the UUID the service assigns. The
    // authenticator learns that UUID only by polling, hence the await after it.
    String uuid = cloud.service.approve(fdi.getUserCode());
    CloudIdentity.await(() -> fdi.getSystemId().equals(uuid), "the device UUID");
    CloudIdentity.await(() -> fdi.getAuthenticationState().isAuthenticated(), "the rolling certificate");
    assertTrue(fdi.canAuthenticate());
    return fdi;
  }
}
