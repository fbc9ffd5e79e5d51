/*
 * Tests the model channel's export policies: how the component policy picks components by type and
 * tag, and how export jobs encode, upload and report the model. The success tests run against the
 * CloudHistories test cloud, whose hub keeps uploaded blobs and notifications. modelChannel
 * installs the job and tag dictionary services and a channel with a component policy over /Site;
 * blob gunzips an uploaded file into JSON. The failure test builds its own station and connection
 * service through ModelTests and keeps them in the fields, so stop can shut them down with the
 * service first.
 */
package com.tridium.cloudLink.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.CloudTests;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.history.CloudHistories;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.cloudLink.util.ProtectedFileUtil;
import com.tridium.json.JSONObject;
import com.tridium.modelDiscovery.BModelDiscoveryService;
import com.tridium.sys.station.Station;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.control.BStringPoint;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.StartTree;
import javax.baja.tag.BRelation;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModelExportTest
{
  /**
   * Set only by the test that builds its own station; stop skips it while it is null.
   */
  private BStation station;
  /**
   * Set together with station, and stopped before it.
   */
  private BCloudConnectionService ccs;

  @AfterEach
  void stop()
  {
    if (ccs != null) CloudTests.stop(ccs);
    if (station != null) station.stopStation();
  }

  /** The component policy's type tables: a component must be of an included type and of no
   *  excluded one (exclusion wins), and not tagged excluded. */
  @Test
  void typeTablesChooseTheComponents()
  {
    station = Station.boot();
    BFolder site = new BFolder();
    station.add("Site", site);
    site.add("point", new BStringPoint());
    BFolder folder = new BFolder();
    site.add("folder", folder);
    BFolder hidden = new BFolder();
    folder.add("hidden", hidden);
    // hidden is a Folder, an included type, but its excluded tag keeps it out.
    hidden.tags().set(CloudLinkConstants.EXCLUDED_TAG_ID, BBoolean.TRUE);
    BComponentExportPolicy policy = new BComponentExportPolicy();
    policy.setScope(BOrd.make("station:|slot:/Site"));
    policy.getComponentTypes().add("folders", BTypeSpec.make("baja:Folder"));
    policy.getComponentTypes().add("points", BTypeSpec.make("control:StringPoint"));
    // StringPoint is both included and excluded; exclusion wins, so point is left out.
    policy.getExcludedComponentTypes().add("points", BTypeSpec.make("control:StringPoint"));

    // The policy is walked like an iterator between initialize and cleanup.
    policy.initialize();
    List<String> names = new ArrayList<>();
    while (policy.hasNext()) names.add(policy.next().getName());
    policy.cleanup();

    // The scope root Site itself is among the results, while point and hidden drop out.
    assertEquals(List.of("Site", "folder"), names);
    // Once the walk is exhausted, next throws instead of returning null.
    assertThrows(NoSuchElementException.class, policy::next);
  }

  /** Job 1: the component policy's job opens the model (cloud ids), encodes the site's components
   *  with their cloud ids, tags and relations into a gzipped model file and the tag dictionaries
   *  into a csom file, uploads both through the IoT hub to blob storage and deletes them; the job
   *  ends in success. An excluded component stays out. */
  @Test
  void componentPolicyExportsAndUploadsTheModel()
    throws Exception
  {
    try (CloudHistories cloud = new CloudHistories())
    {
      // modelChannel has already added a component policy scoped to /Site.
      BComponentExportPolicy policy = modelChannel(cloud).getPolicies().getChildren(BComponentExportPolicy.class)[0];
      BFolder site = new BFolder();
      cloud.station.add("Site", site);
      BStringPoint temp = new BStringPoint();
      site.add("temp", temp);
      temp.tags().set(Id.newId("my:zone"), BString.make("north"));
      BFolder hidden = new BFolder();
      site.add("hidden", hidden);
      // hidden must stay out of the model and must not be given a cloud id.
      hidden.tags().set(CloudLinkConstants.EXCLUDED_TAG_ID, BBoolean.TRUE);
      BFolder ahu = new BFolder();
      site.add("ahu", ahu);
      // A relation from temp to ahu, whose endpoint the model is expected to write as ahu's cloud
      // id.
      temp.add("rel", new BRelation(Id.newId("my:feeds"), BOrd.make("station:|slot:/Site/ahu")));

      BRunnableNamedJob job = CloudTests.withSecurityManager(true, () ->
      {
        policy.execute();
        return ModelTests.awaitJob(0);
      });

      assertEquals(BJobState.success, job.getJobState());
      assertFalse(policy.getStatus().isAlarm());
      // One notification for each uploaded file: the model file and the csom file.
      assertEquals(2, cloud.hub.getNotifications().size());
      String guid = cloud.rpk.getSystemGuid();
      // Blob names are built from the system guid: a folder named after the guid, then the file
      // name.
      JSONObject model = blob(cloud, guid + "/" + guid + "_1_0_end.json.gz");
      assertEquals(guid, model.getJSONObject("metadata").getString("systemGuid"));
      JSONObject components = model.getJSONObject("components");
      String tempId = CloudLinkTagUtil.getCloudIdString(temp).get();
      // Components are keyed by cloud id; t holds the type spec, and parent holds the parent's
      // cloud id.
      JSONObject tempDoc = components.getJSONObject(tempId);
      assertEquals("control:StringPoint", tempDoc.getString("t"));
      assertEquals(CloudLinkTagUtil.getCloudIdString(site).get(), tempDoc.getString("parent"));
      assertEquals("north", tempDoc.getJSONObject("tags").getString("my:zone"));
      assertEquals(tempId, tempDoc.getJSONObject("tags").getString("nc:cloudId"));
      JSONObject relation = tempDoc.getJSONArray("relations").getJSONObject(0);
      assertEquals("my:feeds", relation.getString("id"));
      assertEquals(CloudLinkTagUtil.getCloudIdString(ahu).get(), relation.getString("endpoint"));
      assertEquals(3, components.length(), "the site, its point and the ahu; not the hidden folder");
      assertFalse(CloudLinkTagUtil.getCloudIdString(hidden).isPresent());

      JSONObject csom = blob(cloud, guid + "/" + guid + "_1_csom.json.gz");
      assertEquals("baja:String", csom.getJSONObject("adHocTagDictionary").getJSONArray("tags").getJSONObject(0).getString("t"));
      assertTrue(csom.getJSONObject("tagDictionaries").has("Niagara Cloud"));
      // An empty cloudLinkModel protected folder shows that both local files were deleted after
      // the upload.
      assertEquals(0, ProtectedFileUtil.makeProtectedFile("cloudLinkModel").list().length, "the files are deleted");
    }
  }

  /** Job 2: a completed model discovery runs the discovery policy, whose job exports the entries
   *  the discovery wrote (the network under the cloud id it keeps in its tag, the device's points)
   *  and a summary of the connection service under its cloud id. */
  @Test
  void discoveryPolicyExportsWhatDiscoveryFound()
    throws Exception
  {
    try (CloudHistories cloud = new CloudHistories())
    {
      BModelChannel channel = modelChannel(cloud);
      BModelDiscoveryService discovery = new BModelDiscoveryService();
      cloud.station.getServices().add("discovery", discovery);
      StartTree.start(discovery);
      BBacnetNetwork network = new BBacnetNetwork();
      cloud.station.add("Bacnet", network);
      BBacnetDevice device = new BBacnetDevice();
      // The one remote object given to the device is the point the export is expected to contain.
      device.getRemoteObjects().put("Zone Temp", BFacets.make("presentValue", BString.make("21.5")));
      network.add("ahu", device);
      BModelDiscoveryExportPolicy policy = new BModelDiscoveryExportPolicy();
      channel.getPolicies().add("discovered", policy);

      BRunnableNamedJob job = CloudTests.withSecurityManager(true, () ->
      {
        // A completed discovery is what starts the discovery policy's export job.
        discovery.discover();
        return ModelTests.awaitJob(0);
      });

      assertEquals(BJobState.success, job.getJobState());
      String guid = cloud.rpk.getSystemGuid();
      JSONObject components = blob(cloud, guid + "/" + guid + "_1_0_end.json.gz").getJSONObject("components");
      String networkId = CloudLinkTagUtil.getCloudIdString(network).get();
      // Discovery entries carry their type under type, where the component policy writes t.
      assertEquals("bacnet:BacnetNetwork", components.getJSONObject(networkId).getString("type"));
      String serviceId = CloudLinkTagUtil.getCloudIdString(cloud.identity.ccs).get();
      // The service summary lists the network by its cloud id under networks.
      assertEquals(networkId, components.getJSONObject(serviceId).getJSONArray("networks").getString(0));
      assertEquals(3, components.length(), "the network, its point and the service");
    }
  }

  /** A model channel of the cloud's connection service, with a component policy over /Site; the
   *  station gets the job and tag dictionary services. */
  static BModelChannel modelChannel(CloudHistories cloud)
  {
    // Both services are added without a given name and then started explicitly.
    for (BComponent service : new BComponent[] { new BJobService(), new BTagDictionaryService() })
    {
      cloud.station.getServices().add(null, service);
      StartTree.start(service);
    }
    // Makes sure the nc tag dictionary exists, since the model carries nc tags such as nc:cloudId.
    CloudLinkTagUtil.getOrAddTagDictionary("nc", CloudLinkConstants.CLOUD_LINK_TAG_DICT_PALETTE);
    BModelChannel channel = new BModelChannel();
    BComponentExportPolicy policy = new BComponentExportPolicy();
    policy.setScope(BOrd.make("station:|slot:/Site"));
    channel.getPolicies().add("site", policy);
    // Adding the channel to the test cloud's connection service puts it under that cloud's
    // identity.
    cloud.identity.ccs.getChannels().add("model", channel);
    return channel;
  }

  static JSONObject blob(CloudHistories cloud, String name)
    throws Exception
  {
    // Uploaded blobs are gzip-compressed UTF-8 JSON.
    return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(cloud.hub.getBlob(name))).readAllBytes(), StandardCharsets.UTF_8));
  }

  /** Job 1, failure: a model channel without its HTTP transport fails the export job, which
   *  raises the policy's alarm; ackAlarm acknowledges it. */
  @Test
  void failedExportRaisesTheAlarm()
    throws Exception
  {
    // The channel built on this service has no HTTP transport, which is the cause the job fails
    // with.
    station = ModelTests.station();
    station.add("Site", new BFolder());
    ccs = ModelTests.service();
    BModelChannel channel = new BModelChannel();
    ccs.getChannels().add("Model", channel);
    BComponentExportPolicy policy = new BComponentExportPolicy();
    policy.setScope(BOrd.make("station:|slot:/Site"));
    channel.getPolicies().add("site", policy);
    CloudTests.start(ccs);
    // The service's platform decides the config type, here the Forge config.
    assertTrue(channel.getChannelConfig() instanceof BForgeModelChannelConfig, "the Forge platform's config");

    policy.execute();
    BRunnableNamedJob job = ModelTests.awaitJob(0);

    assertEquals(BJobState.failed, job.getJobState());
    assertEquals("Model Export", job.getJobName());
    assertTrue(policy.getFaultCause().contains("No HTTP transport for"), policy.getFaultCause());
    // The failure sets alarm, unacked alarm and fault on the policy's status together.
    assertTrue(policy.getStatus().isAlarm() && policy.getStatus().isUnackedAlarm() && policy.getStatus().isFault());
    List<BAlarmRecord> alarms = ModelTests.alarms(policy);
    assertEquals(1, alarms.size());
    assertTrue(alarms.get(0).getAlarmData().gets("msgText", "").contains("No HTTP transport"));
    // A record that is not the policy's alarm is refused with FALSE and changes nothing.
    assertEquals(BBoolean.FALSE, policy.ackAlarm(new BAlarmRecord()));
    assertEquals(BBoolean.TRUE, policy.ackAlarm(alarms.get(0)));
    assertFalse(policy.getStatus().isUnackedAlarm());
    // Acknowledging clears only the unacked flag, and the alarm flag stays set.
    assertTrue(policy.getStatus().isAlarm());
  }
}
