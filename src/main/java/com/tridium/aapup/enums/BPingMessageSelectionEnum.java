/*
 * Defines a frozen enumeration of three ping message choices. The range entries give no ordinal,
 * so each takes its position, 0 to 2, which matches the int constants. Lookups by number or tag go
 * through the range shared by the declared constants. Display text is read from the module
 * lexicon, with the enumeration's own display tag as the fallback.
 */
package com.tridium.aapup.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraEnum (
  range = {
    @Range(value = "reportExceptionMessage"),
    @Range(value = "sayHelloMessage"),
    @Range(value = "readChannelAttributeID")
  }
)
public final class BPingMessageSelectionEnum
  extends BFrozenEnum
{
  public static final int REPORT_EXCEPTION_MESSAGE = 0;
  public static final int SAY_HELLO_MESSAGE = 1;
  public static final int READ_CHANNEL_ATTRIBUTE_ID = 2;

  public static final BPingMessageSelectionEnum reportExceptionMessage = new BPingMessageSelectionEnum(REPORT_EXCEPTION_MESSAGE);
  public static final BPingMessageSelectionEnum sayHelloMessage = new BPingMessageSelectionEnum(SAY_HELLO_MESSAGE);
  public static final BPingMessageSelectionEnum readChannelAttributeID = new BPingMessageSelectionEnum(READ_CHANNEL_ATTRIBUTE_ID);
  
  public static BPingMessageSelectionEnum make(int ordinal)
  {
    // Every constant shares the one frozen range, so reportExceptionMessage only serves as the
    // handle for the lookup; for example, make(1) returns sayHelloMessage.
    return (BPingMessageSelectionEnum)reportExceptionMessage.getRange().get(ordinal, false);
  }
  
  public static BPingMessageSelectionEnum make(String tag)
  {
    return (BPingMessageSelectionEnum)reportExceptionMessage.getRange().get(tag);
  }
  
  private BPingMessageSelectionEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// @formatter:off
  public static final Type TYPE = Sys.loadType(BPingMessageSelectionEnum.class);

public static final BPingMessageSelectionEnum DEFAULT = reportExceptionMessage;

// Builds the lexicon key from the type name, a dot and the tag, so for sayHelloMessage it looks up
// the type name followed by ".sayHelloMessage". A null entry, or any exception while loading the
// lexicon, falls back to the superclass display tag.
public String getDisplayTag(final Context cx) {
    try {
      final String tag = getTag();
      final String displayTag = 
    	  Lexicon.make(TYPE.getModule(), cx).get(TYPE.getTypeName()+"."+tag);
      if (displayTag != null) return displayTag;
    } catch (Exception ignore) {
      // fall back to the default display tag
    }
    return super.getDisplayTag(cx);  
  }
// @formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
