// Stand-in for the host framework's desktop UI: horizontal alignment.
package javax.baja.ui.enums;

public enum BHalign { left, center, right }
