/*
 * Holds a dispatcher, a proxy and a maximum connection count that starts at four. Only the
 * dispatcher and proxy have getters.
 */
package coroutines.handles;

import coroutines.CoroutineDispatcher;

import java.net.Proxy;

public abstract class ConnectionConfig {
   private CoroutineDispatcher dispatcher;
   private Proxy proxy;
   private int maxConnections;

   public ConnectionConfig() {
      this.maxConnections = 4;
   }

   public final CoroutineDispatcher getDispatcher() {
      return this.dispatcher;
   }

   public final Proxy getProxy() {
      return this.proxy;
   }
}
