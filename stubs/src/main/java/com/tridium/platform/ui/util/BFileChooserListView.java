// Stand-in for the host framework's platform UI: the file table of a file chooser.
package com.tridium.platform.ui.util;

import javax.baja.file.BIFile;
import javax.baja.ui.BWidget;

public class BFileChooserListView
  extends BWidget
{
  /** The rows of the table: the files of the folder shown, one column (the name) by default. */
  public static class ListModel
  {
    public int getColumnCount() { return 1; }

    public String getColumnName(int col) { return "name"; }

    public Object getValueAt(int row, int col) { return ((BIFile)kids[row]).getFileName(); }

    protected Object[] kids = new Object[0];
  }
}
