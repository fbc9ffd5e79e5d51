// Stand-in for the host framework: a converter the bog decoder applies to the elements of the types
// it names, before (convertXElem) and after (convertComplex) it decodes each of them.
package javax.baja.migration;

import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

public interface BIBogElementConverter
  extends BInterface
{
  /** The type specs (module:Name) of the elements to convert. */
  List<String> getConvertTypes();

  XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion)
    throws Exception;

  void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion);
}
