// Stand-in for the host framework's desktop UI: how a button is drawn.
package javax.baja.ui.enums;

public enum BButtonStyle { normal, toolBar }
