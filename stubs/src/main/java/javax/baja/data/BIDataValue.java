// Stand-in for the host framework: a value that can be a tag's value (every simple value here).
package javax.baja.data;

import java.io.IOException;

import javax.baja.sys.BIObject;

public interface BIDataValue
  extends BIObject
{
  String encodeToString() throws IOException;
}
