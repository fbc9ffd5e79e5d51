package com.tridium.sysmon.ui.tool;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

/**
 * Workbench tool that opens the RAM disk estimator dialog.
 */
@NiagaraType
public class BRamDiskEstimator
    extends BWbTool
{
    /*-
    class BRamDiskEstimator
    {
      properties
      {
      }
    }
    -*/

/*   AUTO-GENERATED CODE: DO NOT EDIT OR REMOVE THIS COMMENT!

//@formatter:off
*/

//@formatter:on

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRamDiskEstimator.class);

    /*+ ------------ END AUTO-GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Lexicon lex = Lexicon.make(BRamDiskEstimator.class);

////////////////////////////////////////////////////////////////
// BWbTool
////////////////////////////////////////////////////////////////

    @Override
    public CommandArtifact invoke(BWbShell shell)
        throws Exception
    {
        showRamDiskEstimator(shell);
        return null;
    }

    private void showRamDiskEstimator(BWbShell shell)
        throws Exception
    {
        BEdgePane pane = new BEdgePane();
        BDialog.open(shell, lex.getText("ramDiskTool.ramDiskEstimator"), pane, 1);
    }

}
