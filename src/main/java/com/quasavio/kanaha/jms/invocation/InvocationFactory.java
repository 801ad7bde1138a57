package com.quasavio.kanaha.jms.invocation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out the one shared in-process invocation bus.
 */
public class InvocationFactory {

  private static final Logger log = Logger.getLogger(InvocationFactory.class);

  private static final Invocation instance = new InProcessInvocation();

  /**
   * @return the shared in-process invocation bus, never null
   */
  public static Invocation getInstance() {
    return instance;
  }

  /**
   * The bus: a list of listeners per listener interface. Calls are delivered to a copy of the
   * list, so listeners may register or unregister while a call is delivered.
   */
  static class InProcessInvocation implements Invocation {

    /** Maps listener interface to the List of its listeners. */
    private final Map listeners = new HashMap();

    public synchronized void addListener(Object listener, Class listenerInterface) {
      if (!listenerInterface.isInstance(listener)) {
        throw new IllegalArgumentException(listener + " does not implement " + listenerInterface.getName());
      }
      List list = (List) listeners.get(listenerInterface);
      if (list == null) {
        list = new ArrayList();
        listeners.put(listenerInterface, list);
      }
      if (!list.contains(listener)) {
        list.add(listener);
      }
    }

    public synchronized void removeListener(Object listener) {
      for (Iterator iter = listeners.values().iterator(); iter.hasNext();) {
        ((List) iter.next()).remove(listener);
      }
    }

    private synchronized List copyListeners(Class listenerInterface) {
      List list = (List) listeners.get(listenerInterface);
      return list == null ? new ArrayList() : new ArrayList(list);
    }

    public Object getPublisher(final Class listenerInterface) {
      return Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class[] {listenerInterface},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
              // equals, hashCode and toString of the publisher itself
              return method.invoke(this, args);
            }
            for (Iterator iter = copyListeners(listenerInterface).iterator(); iter.hasNext();) {
              Object listener = iter.next();
              try {
                method.invoke(listener, args);
              } catch (InvocationTargetException e) {
                log.error("Listener " + listener + " failed in " + method.getName(), e.getTargetException());
              } catch (Exception e) {
                log.error("Cannot call " + method.getName() + " on listener " + listener, e);
              }
            }
            return null;
          }
        });
    }
  }
}
