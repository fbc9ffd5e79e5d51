// Stand-in for the host framework: an event fired on a component's topic.
package javax.baja.sys;

public class BComponentEvent
{
  BComponentEvent(BComponent source, Topic topic, BValue value, Context cx)
  {
    this.source = source;
    this.topic = topic;
    this.value = value;
    this.cx = cx;
  }

  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return topic; }
  public BValue getValue() { return value; }
  public Context getContext() { return cx; }

  private final BComponent source;
  private final Topic topic;
  private final BValue value;
  private final Context cx;
}
