/*
 * Checks the frozen enums of several modules. One case walks every concrete enum type in the
 * registry. It uses reflection on each type's DEFAULT field and static make methods to check that
 * every ordinal and tag of the range maps back to the same member. The other cases pin down tags,
 * display text, helper methods and clamping of particular enums.
 */
package com.tridium.enums;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

import com.tridium.aapup.enums.BPingMessageSelectionEnum;
import com.tridium.aapup.enums.BPupPrewriteAttributeEnum;
import com.tridium.lonIp.enums.BIpLonCnFlagsEnum;
import com.tridium.lonIp.enums.BIpLonIpFlagsEnum;
import com.tridium.lonIp.enums.BIpLonNodeTypeEnum;
import com.tridium.naxisVideo.util.BWebAuthScheme;

class FrozenEnumsTest
{
  /** Every registered enum: make(int) and make(String) give the member of each range entry, DEFAULT is a member. */
  @Test
  void everyEnumMakesItsMembers() throws Exception
  {
    TypeInfo[] enums = Sys.getRegistry().getConcreteTypes(Sys.loadType(BFrozenEnum.class).getTypeInfo());
    // The lower bound makes the test fail if the registry scan finds too few types, since the loop
    // below would otherwise pass with nothing to check.
    assertTrue(enums.length >= 28, "enums found: " + enums.length);
    for (TypeInfo info : enums)
    {
      Class<?> cls = info.getType().getTypeClass();
      // Each enum must expose a public static DEFAULT, make(int) and make(String); if one is
      // missing, reflection throws and the test fails.
      BFrozenEnum def = (BFrozenEnum)cls.getField("DEFAULT").get(null);
      BEnumRange range = def.getRange();
      Method makeInt = cls.getMethod("make", int.class);
      Method makeTag = cls.getMethod("make", String.class);
      for (int ordinal : range.getOrdinals())
      {
        BFrozenEnum e = (BFrozenEnum)makeInt.invoke(null, ordinal);
        assertEquals(ordinal, e.getOrdinal(), cls.getName());
        // assertSame rather than assertEquals shows that make returns the one shared instance for
        // a tag.
        assertSame(e, makeTag.invoke(null, e.getTag()), cls.getName());
      }
      assertSame(def, makeInt.invoke(null, def.getOrdinal()));
    }
  }

  @Test
  void tagsAndOrdinalsFromTheRanges()
  {
    assertEquals("sayHelloMessage", BPingMessageSelectionEnum.make(1).getTag());
    assertSame(BWebAuthScheme.tokenOrBrowser, BWebAuthScheme.DEFAULT);
    assertEquals(1, BWebAuthScheme.make("token").getOrdinal());
    // Ordinal 0 is not in this enum's range, so make throws InvalidEnumException; an unknown tag
    // does the same below.
    assertThrows(InvalidEnumException.class, () -> BWebAuthScheme.make(0));
    assertThrows(InvalidEnumException.class, () -> BPingMessageSelectionEnum.make("noSuchTag"));
  }

  @Test
  void pingDisplayTagComesFromTheAapupLexicon()
  {
    Type t = BPingMessageSelectionEnum.TYPE;
    assertEquals("aapup:PingMessageSelectionEnum", t.toString());
    assertEquals("Say Hello Message", BPingMessageSelectionEnum.sayHelloMessage.getDisplayTag(null));
  }

  @Test
  void prewriteAttributeHelpers()
  {
    assertFalse(BPupPrewriteAttributeEnum.none.prewriteRequired());
    assertTrue(BPupPrewriteAttributeEnum.am.prewriteRequired());
    assertEquals("OI", BPupPrewriteAttributeEnum.oi.getAttribute());
    assertEquals(1, BPupPrewriteAttributeEnum.oi.getMakeWritableValue());
    assertEquals(1, BPupPrewriteAttributeEnum.am.getMakeUnwritableValue());
    assertTrue(BPupPrewriteAttributeEnum.oi.isOverridden(true));
    assertTrue(BPupPrewriteAttributeEnum.am.isOverridden(false));
    assertFalse(BPupPrewriteAttributeEnum.none.isOverridden(true));
  }

  @Test
  void lonIpMakeValidClamps()
  {
    // makeValid maps an out-of-range value to a fixed member: 5 gives ordinal 1 and 15 gives 7 for
    // the flag enums, and 9 gives uninitialized for node type. An in-range 3 maps to its own
    // member.
    assertSame(BIpLonCnFlagsEnum.make(1), BIpLonCnFlagsEnum.makeValid(5));
    assertSame(BIpLonIpFlagsEnum.make(7), BIpLonIpFlagsEnum.makeValid(15));
    assertSame(BIpLonNodeTypeEnum.uninitialized, BIpLonNodeTypeEnum.makeValid(9));
    assertSame(BIpLonNodeTypeEnum.make(3), BIpLonNodeTypeEnum.makeValid(3));
  }
}
