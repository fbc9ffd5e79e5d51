// Stand-in for the host framework: the host's hardware security module. This host has none.
package javax.baja.nre.security;

public class HsmManager
{
  /** Whether the host has a hardware security module holding the device key: never here. */
  public boolean isHsmPresent() { return false; }
}
