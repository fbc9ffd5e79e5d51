// Stand-in for the host framework's desktop UI: modal dialogs. Nothing is shown on a screen: each
// dialog is put to the answerer, which gives the button pressed. By default the answer is the
// setting bajaui.dialog.answer, else the first button offered; a test sets its own answerer.
package javax.baja.ui;

public class BDialog
  extends BWidget
{
  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int YES = 4;
  public static final int NO = 8;

  /** Gives the button pressed on a dialog of a kind (open, message, error, confirm). */
  public interface Answerer
  {
    int answer(String kind, String title, Object content, int buttons);
  }

  public static volatile Answerer answerer =
    (kind, title, content, buttons) -> Integer.getInteger("bajaui.dialog.answer", Integer.lowestOneBit(buttons));

  public static int open(BWidget owner, String title, Object content, int buttons)
  {
    return answerer.answer("open", title, content, buttons);
  }

  public static void message(BWidget owner, String title, Object content)
  {
    answerer.answer("message", title, content, OK);
  }

  public static void error(BWidget owner, String title, Object content)
  {
    answerer.answer("error", title, content, OK);
  }

  public static void error(BWidget owner, String title, Object content, Throwable cause)
  {
    error(owner, title, content);
  }

  public static int confirm(BWidget owner, String title, Object content)
  {
    return confirm(owner, title, content, YES | NO);
  }

  public static int confirm(BWidget owner, String title, Object content, int buttons)
  {
    return answerer.answer("confirm", title, content, buttons);
  }
}
