// Stand-in for the host framework's desktop UI: a widget gained the focus.
package javax.baja.ui.event;

public class BFocusEvent
{
}
