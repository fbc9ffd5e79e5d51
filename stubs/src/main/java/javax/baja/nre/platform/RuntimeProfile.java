// Stand-in for the host framework: the parts of a module a program loads.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt, ux, wb, se, doc
}
