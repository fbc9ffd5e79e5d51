/*
 * Defines a fixed Niagara enum of six member states with ordinals 0 to 5. NewMember is the default
 * and the constant whose range serves lookups. Unlike the enums that define makeValid, it has
 * none, so an int ordinal reaches make(int) as given, with no masking or clamping.
 */
package com.tridium.lonIp.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum
(
  range =
  {
    @Range("NewMember"),  //0
    @Range("SentDRReq"),
    @Range("SentDR"),
    @Range("SentCRReq"),
    @Range("UpToDate"),
    @Range("Error")       //5
  }
)

public final class BMemberStateEnum extends BFrozenEnum {
  // Each int matches the position of its tag in the @Range list, from 0 for NewMember through 5
  // for Error.
  public static final int NEW_MEMBER = 0;
  public static final int SENT_DRREQ = 1; //     DemandRequest
  public static final int SENT_DR = 2; //        DemandResponse
  public static final int SENT_CRREQ = 3; //     ConfirmRequest
  public static final int UP_TO_DATE = 4;
  public static final int ERROR = 5;

  public static final BMemberStateEnum NewMember = new BMemberStateEnum(NEW_MEMBER);
  public static final BMemberStateEnum SentDRReq= new BMemberStateEnum(SENT_DRREQ);
  public static final BMemberStateEnum SentDR = new BMemberStateEnum(SENT_DR);
  public static final BMemberStateEnum SentCRReq = new BMemberStateEnum(SENT_CRREQ);
  public static final BMemberStateEnum UpToDate = new BMemberStateEnum(UP_TO_DATE);
  public static final BMemberStateEnum Error = new BMemberStateEnum(ERROR);


  public static BMemberStateEnum make(int ordinal) { return (BMemberStateEnum)NewMember.getRange().get(ordinal, false); }
  public static BMemberStateEnum make(String tag) { return (BMemberStateEnum)NewMember.getRange().get(tag); }
  // Private, so the six constants declared above are the only instances.
  private BMemberStateEnum(int ordinal) { super(ordinal); }

  public static final BMemberStateEnum DEFAULT = NewMember;

  // getType returns TYPE, which Sys.loadType resolves for this class.
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMemberStateEnum.class);
}
