// Stand-in for the host framework's platform UI: the file chooser. Nothing is shown on a screen:
// the files chosen are the setting bajaui.fileChooser.files (local paths separated by the path
// separator); none when it is unset. The model is filled with the start folder's files.
package com.tridium.platform.ui.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDataFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.ui.BWidget;

public final class BFileChooserDialog
{
  private BFileChooserDialog() {}

  public static BIFile[] chooseFiles(BWidget owner, BImage icon, String title, String message, BIFile start,
                                     IFileFilter listFilter, IFileFilter chooseFilter)
  {
    return chooseFiles(owner, icon, title, message, start, listFilter, chooseFilter, new BFileChooserListView.ListModel());
  }

  /** The chosen files that exist and that the choose filter accepts. */
  public static BIFile[] chooseFiles(BWidget owner, BImage icon, String title, String message, BIFile start,
                                     IFileFilter listFilter, IFileFilter chooseFilter, BFileChooserListView.ListModel model)
  {
    show(start, listFilter, model);
    List<BIFile> files = new ArrayList<>();
    for (String path : chosen())
    {
      BIFile f = BFileSystem.INSTANCE.findFile(new FilePath(path));
      if (f != null && chooseFilter.accept(f)) files.add(f);
    }
    return files.toArray(new BIFile[0]);
  }

  /**
   * The path chosen to save to: the first path of the setting, or the default name in it when it
   * is a folder; null when none is chosen or the choose filter refuses it.
   */
  public static FilePath chooseFilePath(BWidget owner, BImage icon, String title, String message, BIFile start,
                                        IFileFilter listFilter, IFileFilter chooseFilter,
                                        BFileChooserListView.ListModel model, String defaultName)
  {
    show(start, listFilter, model);
    List<String> chosen = chosen();
    if (chosen.isEmpty()) return null;
    FilePath path = new FilePath(chosen.get(0));
    if (new File(path.getBody()).isDirectory()) path = path.merge(defaultName);
    return chooseFilter.accept(BDataFile.make(new File(path.getBody()), path)) ? path : null;
  }

  private static void show(BIFile start, IFileFilter listFilter, BFileChooserListView.ListModel model)
  {
    List<BIFile> kids = new ArrayList<>();
    if (start != null && start.isDirectory())
      for (BIFile f : BFileSystem.INSTANCE.listFiles(start.getFilePath())) if (listFilter.accept(f)) kids.add(f);
    model.kids = kids.toArray();
  }

  private static List<String> chosen()
  {
    List<String> paths = new ArrayList<>();
    String setting = System.getProperty("bajaui.fileChooser.files", "");
    for (String p : setting.split(File.pathSeparator)) if (!p.isEmpty()) paths.add(p);
    return paths;
  }
}
