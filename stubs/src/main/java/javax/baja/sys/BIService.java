// Stand-in for the host framework: a component the station offers by type.
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();

  void serviceStarted() throws Exception;

  void serviceStopped() throws Exception;
}
