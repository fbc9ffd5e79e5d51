// Stand-in for the host framework: a JavaScript file.
package javax.baja.file.types.text;

import java.io.File;

import javax.baja.file.BDataFile;

public class BJavascriptFile
  extends BDataFile
{
  public BJavascriptFile(File file) { super(file); }
}
