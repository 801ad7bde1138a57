package com.quasavio.kanaha.jms.invocation;

/**
 * In-process invocation bus. Listeners register per listener interface; a call sent for an
 * interface through its publisher reaches every listener registered for that interface.
 */
public interface Invocation {

  /**
   * Registers a listener for the calls sent for one listener interface. Registering the same
   * listener twice for the same interface has no further effect.
   *
   * @param listener the receiver; it must implement <code>listenerInterface</code>
   * @param listenerInterface the interface whose calls the listener receives
   */
  void addListener(Object listener, Class listenerInterface);

  /**
   * Removes all registrations of a listener, whatever the interface.
   *
   * @param listener the receiver to remove
   */
  void removeListener(Object listener);

  /**
   * Returns the sending side for a listener interface: an object implementing it whose method
   * calls are made, in the caller's thread, on every listener registered for that interface.
   * An exception thrown by one listener is logged and does not stop delivery to the others.
   *
   * @param listenerInterface the listener interface
   * @return a publisher that can be cast to <code>listenerInterface</code>
   */
  Object getPublisher(Class listenerInterface);
}
