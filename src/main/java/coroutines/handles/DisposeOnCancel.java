/*
 * Callback that disposes the wrapped handle each time it is invoked, whatever Throwable it
 * receives, including null.
 */
package coroutines.handles;

import coroutines.DisposableHandle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DisposeOnCancel implements Function1 {
   final DisposableHandle disposable;

   public DisposeOnCancel(DisposableHandle disposable) {
      this.disposable = disposable;
   }

   @Override
   public Object invoke(Object p1) {
      this.disposeHandle((Throwable)p1);
      return Unit.INSTANCE;
   }

   public final void disposeHandle(Throwable it) {
      this.disposable.dispose();
   }
}
