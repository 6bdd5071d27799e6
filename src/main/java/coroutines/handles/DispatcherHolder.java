/*
 * Gives static access to the dispatcher returned by Dispatchers.b.
 */
package coroutines.handles;

import coroutines.CoroutineDispatcher;
import coroutines.Dispatchers;

public abstract class DispatcherHolder {
   public static final CoroutineDispatcher getDispatcher() {
      return Dispatchers.b();
   }
}
