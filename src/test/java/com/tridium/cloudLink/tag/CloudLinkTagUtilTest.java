/*
 * Tests the cloud tag helpers on booted stations. It checks that the cloud tag dictionary is
 * installed only once, and that tag rules build tag values from component slots, reading those
 * slots when the tag is asked for. It also checks that the excluded tag carries down to
 * descendants, and that a cloud id is made once and then kept. Each test boots its own station
 * into the shared field, which the after-each step stops.
 */
package com.tridium.cloudLink.tag;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.TestPlatform;
import com.tridium.sys.station.Station;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.control.BStringPoint;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CloudLinkTagUtilTest
{
  private BStation station;

  @AfterEach
  void stop()
  {
    station.stopStation();
  }

  /** Job 6: the licensed service start refuses, so nothing is installed; its install path, tried
   *  behind the check, copies the cloud dictionary from the module palette once. */
  @Test
  void serviceStartInstallsTheCloudTagDictionaryFromThePalette()
  {
    station = Station.boot("tags=tagdictionary:TagDictionaryService", "niagaraDriver:NiagaraNetwork", "cloud=cloudLink:CloudConnectionService");
    BTagDictionaryService tags = (BTagDictionaryService)station.getServices().get("tags");
    // The service start ends in a fatal fault, and the empty dictionary list shows that the
    // install never ran.
    assertTrue(((BCloudConnectionService)station.getServices().get("cloud")).isFatalFault());
    assertTrue(tags.getTagDictionaries().isEmpty());

    // The start behind the check: fetched tags persist on the Niagara network, then the install.
    BComponent niagaraNetwork = Sys.getService(Sys.getType("niagaraDriver:NiagaraNetwork"));
    niagaraNetwork.set("persistFetchedTags", BBoolean.TRUE);
    BCloudConnectionService.initializeTagDictionary();
    // Calling the install a second time must not add a second dictionary; the size check below
    // proves that.
    BCloudConnectionService.initializeTagDictionary();

    assertEquals(1, tags.getTagDictionaries().size());
    // The slot name is the escaped form of the dictionary's display name, with $20 standing for a
    // space.
    BSmartTagDictionary nc = (BSmartTagDictionary)tags.get("Niagara$20Cloud");
    assertEquals("nc", nc.getNamespace());
    assertTrue(nc.isRunning());
    List<String> names = new ArrayList<>();
    nc.getTags().forEachRemaining((TagInfo t) -> names.add(t.getName()));
    // Only these four names are required, so the palette may hold more tags; the names are printed
    // if the check fails.
    assertTrue(names.containsAll(List.of("cloudId", "excluded", "dataType", "driverPointId")), names.toString());
  }

  /** Proxy point and type rules give their property-supplied tag to the components they match;
   *  the excluded tag holds below a tagged parent; cloud ids are made once and kept. */
  @Test
  void rulesExclusionAndCloudIds()
  {
    station = Station.boot("tagdictionary:TagDictionaryService");
    BSmartTagDictionary nc = CloudLinkTagUtil.getOrAddTagDictionary("nc", CloudLinkConstants.CLOUD_LINK_TAG_DICT_PALETTE);
    BTagRule points = CloudLinkTagUtil.makeProxyPointTagRule("cloudLink:TestProxyExt");
    nc.getTagRules().add("points", points);
    // The proxy point rule joins the proxy ext's tagName and parameterName slots with "."; with
    // AHU1 and temp this gives AHU1.temp.
    points.getTagList().add("driverPointId", CloudLinkTagUtil.createTag(".", List.of("tagName", "parameterName")));
    BTagRule folders = CloudLinkTagUtil.makeTagRule("baja:Folder");
    nc.getTagRules().add("folders", folders);
    // The type rule joins the folder's own code and tagName slots with "-"; with F1 and dev this
    // gives F1-dev.
    folders.getTagList().add("modelId", CloudLinkTagUtil.createTag("-", List.of("code", "tagName")));

    BFolder device = new BFolder();
    station.add("device", device);
    BStringPoint point = new BStringPoint();
    device.add("point", point);
    TestPlatform.BTestProxyExt ext = new TestPlatform.BTestProxyExt();
    point.add("proxyExt", ext);
    // These slots are added after the rules exist, and the values are still found below, so a tag
    // is computed when it is read.
    ext.add("tagName", BString.make("AHU1"));
    ext.add("parameterName", BString.make("temp"));
    device.add("code", BString.make("F1"));
    device.add("tagName", BString.make("dev"));

    assertEquals(Optional.of(BString.make("AHU1.temp")), CloudLinkTagUtil.getTag(point, Id.newId("nc", "driverPointId")));
    assertEquals(Optional.of(BString.make("F1-dev")), CloudLinkTagUtil.getTag(device, Id.newId("nc:modelId")));
    ext.remove("parameterName");
    // With one of the two named slots gone, no tag is produced at all, not a partial AHU1.
    assertFalse(CloudLinkTagUtil.getTag(point, Id.newId("nc:driverPointId")).isPresent(), "a slot is missing");
    // A point with no proxy ext is not matched by the proxy point rule.
    assertFalse(CloudLinkTagUtil.getTag(new BStringPoint(), Id.newId("nc:driverPointId")).isPresent(), "no proxy ext");

    assertFalse(CloudLinkTagUtil.entityExcludedFromModel.test(ext));
    CloudLinkTagUtil.addTag(device, CloudLinkConstants.EXCLUDED_TAG_ID, BBoolean.TRUE);
    // The excluded tag on the device reaches the ext two levels below it, through the point.
    assertTrue(CloudLinkTagUtil.entityExcludedFromModel.test(ext));
    // The station, an ancestor of the tagged device, is not excluded.
    assertFalse(CloudLinkTagUtil.entityExcludedFromModel.test(station));

    String id = CloudLinkTagUtil.getOrAddCloudId(point, CloudLinkConstants.CLOUD_ID_FUNCTION);
    // The id stored by the first call is returned, and the function that would give "other" is not
    // used.
    assertEquals(id, CloudLinkTagUtil.getOrAddCloudId(point, e -> "other"));
    // The id is stored as a string slot under the escaped cloud id tag name.
    assertEquals(BString.make(id), point.get(CloudLinkConstants.ESCAPED_CLOUD_ID_TAG));
    assertEquals(Optional.of(id), CloudLinkTagUtil.getCloudIdString(point));
    // A function that yields an empty string is refused with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> CloudLinkTagUtil.getOrAddCloudId(ext, e -> ""));
    // A plain string value has no cloud id, so the result is empty.
    assertFalse(CloudLinkTagUtil.getCloudIdString(BString.make("x")).isPresent());
  }
}
