// Stand-in for the host framework: chooses files, e.g. in a file chooser.
package javax.baja.file;

public interface IFileFilter
{
  boolean accept(BIFile file);
}
