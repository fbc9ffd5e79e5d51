// Stand-in for the host framework: an add refused by the parent/child rules.
package javax.baja.sys;

public class IllegalChildException
  extends LocalizableRuntimeException
{
  public IllegalChildException(String module, String key, Object[] args) { super(module, key, args); }
}
