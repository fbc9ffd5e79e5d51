// Stand-in for the host framework: receives the events of the components it subscribes to.
package javax.baja.sys;

public abstract class Subscriber
{
  public void subscribe(BComponent c) { c.subscribe(this); }
  public void unsubscribe(BComponent c) { c.unsubscribe(this); }

  public abstract void event(BComponentEvent event);
}
