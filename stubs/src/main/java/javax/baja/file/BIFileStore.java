// Stand-in for the host framework: where a file's bytes are kept.
package javax.baja.file;

import javax.baja.sys.BInterface;

public interface BIFileStore
  extends BInterface
{
}
