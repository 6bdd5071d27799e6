/*
 * Dispatcher with no pool of its own: it sends every block to DefaultDispatcher's scheduler
 * flagged as blocking, so both share the same workers.
 */
package coroutines.dispatch;

import coroutines.CoroutineDispatcher;
import internal.Parallelism;

import kotlin.coroutines.CoroutineContext;

final class IoDispatcher extends CoroutineDispatcher {
   public static final IoDispatcher instance = new IoDispatcher();

   private IoDispatcher() {
   }

   @Override
   public void dispatch(CoroutineContext context, Runnable block) {
      // Blocking without tail dispatch; dispatchYield differs only by asking for tail dispatch.
      DefaultDispatcher.instance.dispatchInternal(block, true, false);
   }

   @Override
   public void dispatchYield(CoroutineContext context, Runnable block) {
      DefaultDispatcher.instance.dispatchInternal(block, true, true);
   }

   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
      Parallelism.checkParallelism(parallelism);
      // Limits below the maximum pool size are enforced by the base class.
      return parallelism >= Tasks.MAX_POOL_SIZE ? Parallelism.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
   }

   @Override
   public String toString() {
      return "Dispatchers.IO";
   }
}
