// Stand-in for the host framework: the credentials of a session were refused.
package javax.baja.security;

import javax.baja.sys.BajaRuntimeException;

public class AuthenticationException
  extends BajaRuntimeException
{
  public AuthenticationException(String msg) { super(msg); }
}
