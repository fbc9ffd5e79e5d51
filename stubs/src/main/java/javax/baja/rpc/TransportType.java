// Stand-in for the host framework: RPC transports.
package javax.baja.rpc;

public enum TransportType
{
  box
}
