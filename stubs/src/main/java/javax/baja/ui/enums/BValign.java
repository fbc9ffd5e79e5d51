// Stand-in for the host framework's desktop UI: vertical alignment.
package javax.baja.ui.enums;

public enum BValign { top, center, bottom }
