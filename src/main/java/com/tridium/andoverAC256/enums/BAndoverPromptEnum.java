/*
 * Lists every prompt state the driver can recognise from an Andover unit as a fixed Niagara enum
 * of seventeen values with consecutive ordinals from 0 to 16. The annotation, the int constants
 * and the instance fields repeat the same list, and the make methods return the shared instances
 * by ordinal or by tag. UnknownPrompt is both the default and the instance used to reach the
 * range.
 */
package com.tridium.andoverAC256.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each tag in this list is spelled exactly like the instance field that carries the same ordinal,
 * including mixed case and underscores, so a rename has to be made in both places.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value="UnknownPrompt",         ordinal = BAndoverPromptEnum.UNKNOWN_PROMPT),
                @Range(value="NoPrompt",              ordinal = BAndoverPromptEnum.NO_PROMPT),
                @Range(value="PPrompt",               ordinal = BAndoverPromptEnum.PPROMPT),
                @Range(value="RPrompt",               ordinal = BAndoverPromptEnum.RPROMPT),
                @Range(value="EL_EditLDrum",          ordinal = BAndoverPromptEnum.EL_EDIT_LDRUM),
                @Range(value="EA_EditADrum",          ordinal = BAndoverPromptEnum.EA_EDIT_ADRUM),
                @Range(value="EX_EditXDrum",          ordinal = BAndoverPromptEnum.EX_EDIT_XDRUM),
                @Range(value="EV_EditVDrum",          ordinal = BAndoverPromptEnum.EV_EDIT_VDRUM),
                @Range(value="EC_EditCommandDrum",    ordinal = BAndoverPromptEnum.EC_EDIT_COMMAND_DRUM),
                @Range(value="EP_EditPasswordDrum",   ordinal = BAndoverPromptEnum.EP_EDIT_PASSWORD_DRUM),
                @Range(value="EM_EditMessageDrum",    ordinal = BAndoverPromptEnum.EM_EDIT_MESSAGE_DRUM),
                @Range(value="EH_EditHistoryDrum",    ordinal = BAndoverPromptEnum.EH_EDIT_HISTORY_DRUM),
                @Range(value="Exy_EditDrumXY",        ordinal = BAndoverPromptEnum.EXY_EDIT_DRUM_XY),
                @Range(value="Exy_z_EditLineZofDrumXY", ordinal = BAndoverPromptEnum.EXY_Z_EDIT_LINE_ZOF_DRUM_XY),
                @Range(value="Exy_E_EditEmergencyLineOfDrumXY", ordinal = BAndoverPromptEnum.EXY_E_EDIT_EMERGENCY_LINE_OF_DRUM_XY),
                @Range(value="Reloading",             ordinal = BAndoverPromptEnum.RELOADING),
                @Range(value="QueryMode",             ordinal = BAndoverPromptEnum.QUERY_MODE),
        }
)


public final class BAndoverPromptEnum extends BFrozenEnum
    {
      // Ordinal 0 is kept for the unknown state, so a value that is zero or left unset maps to
      // UnknownPrompt.
      public static final int UNKNOWN_PROMPT                  = 0;
      public static final int NO_PROMPT                       = 1;
      public static final int PPROMPT                         = 2;
      public static final int RPROMPT                         = 3;
      // Ordinals 4 to 11 cover the single-drum edit prompts, one for each drum letter that appears
      // in the names.
      public static final int EL_EDIT_LDRUM                   = 4;
      public static final int EA_EDIT_ADRUM                   = 5;
      public static final int EX_EDIT_XDRUM                   = 6;
      public static final int EV_EDIT_VDRUM                   = 7;
      public static final int EC_EDIT_COMMAND_DRUM            = 8;
      public static final int EP_EDIT_PASSWORD_DRUM           = 9;
      public static final int EM_EDIT_MESSAGE_DRUM            = 10;
      public static final int EH_EDIT_HISTORY_DRUM            = 11;
      // Ordinals 12 to 14 cover the edit prompts that name a drum by xy, a line z within it, or
      // its emergency line.
      public static final int EXY_EDIT_DRUM_XY                = 12;
      public static final int EXY_Z_EDIT_LINE_ZOF_DRUM_XY     = 13;
      public static final int EXY_E_EDIT_EMERGENCY_LINE_OF_DRUM_XY = 14;
      // The last two ordinals are the reload and query states, and QUERY_MODE at 16 is the highest
      // value in the range.
      public static final int RELOADING                       = 15;
      public static final int QUERY_MODE                      = 16;


      // Each instance wraps one of the int constants above; the two lists must keep the same order
      // and values as the annotation.
      public static final BAndoverPromptEnum UnknownPrompt                   = new BAndoverPromptEnum(UNKNOWN_PROMPT);
      public static final BAndoverPromptEnum NoPrompt                        = new BAndoverPromptEnum(NO_PROMPT);
      public static final BAndoverPromptEnum PPrompt                         = new BAndoverPromptEnum(PPROMPT);
      public static final BAndoverPromptEnum RPrompt                         = new BAndoverPromptEnum(RPROMPT);
      public static final BAndoverPromptEnum EL_EditLDrum                    = new BAndoverPromptEnum(EL_EDIT_LDRUM);
      public static final BAndoverPromptEnum EA_EditADrum                    = new BAndoverPromptEnum(EA_EDIT_ADRUM);
      public static final BAndoverPromptEnum EX_EditXDrum                    = new BAndoverPromptEnum(EX_EDIT_XDRUM);
      public static final BAndoverPromptEnum EV_EditVDrum                    = new BAndoverPromptEnum(EV_EDIT_VDRUM);
      public static final BAndoverPromptEnum EC_EditCommandDrum              = new BAndoverPromptEnum(EC_EDIT_COMMAND_DRUM);
      public static final BAndoverPromptEnum EP_EditPasswordDrum             = new BAndoverPromptEnum(EP_EDIT_PASSWORD_DRUM);
      public static final BAndoverPromptEnum EM_EditMessageDrum              = new BAndoverPromptEnum(EM_EDIT_MESSAGE_DRUM);
      public static final BAndoverPromptEnum EH_EditHistoryDrum              = new BAndoverPromptEnum(EH_EDIT_HISTORY_DRUM);
      public static final BAndoverPromptEnum Exy_EditDrumXY                  = new BAndoverPromptEnum(EXY_EDIT_DRUM_XY);
      public static final BAndoverPromptEnum Exy_z_EditLineZofDrumXY         = new BAndoverPromptEnum(EXY_Z_EDIT_LINE_ZOF_DRUM_XY);
      public static final BAndoverPromptEnum Exy_E_EditEmergencyLineOfDrumXY = new BAndoverPromptEnum(EXY_E_EDIT_EMERGENCY_LINE_OF_DRUM_XY);
      public static final BAndoverPromptEnum Reloading                       = new BAndoverPromptEnum(RELOADING);
      public static final BAndoverPromptEnum QueryMode                       = new BAndoverPromptEnum(QUERY_MODE);


      // Here the ordinal is a position from 0 to 16: make(15) returns Reloading.
      public static BAndoverPromptEnum make(int ordinal)
      {
        return (BAndoverPromptEnum) UnknownPrompt.getRange().get(ordinal, false);
      }

      // Takes the tag exactly as written in the annotation, for example "Exy_z_EditLineZofDrumXY";
      // the match is by exact text, so a different case does not match.
      public static BAndoverPromptEnum make(String tag)
      {
        return (BAndoverPromptEnum) UnknownPrompt.getRange().get(tag);
      }

      private BAndoverPromptEnum(int ordinal)
      {
        super(ordinal);
      }

      // Must follow UnknownPrompt in the source, because Java rejects forward references to static
      // fields in initializers.
      public static final BAndoverPromptEnum DEFAULT = UnknownPrompt;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverPromptEnum.class); 
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    }
