/*
 * Single shared dispatcher whose scheduler uses the Tasks pool sizes, keep-alive and name; closing
 * it throws, and it prints as Dispatchers.Default.
 */
package coroutines.dispatch;

import coroutines.CoroutineDispatcher;
import internal.Parallelism;

public final class DefaultDispatcher extends SchedulerDispatcher {
   public static final DefaultDispatcher instance = new DefaultDispatcher();

   private DefaultDispatcher() {
      super(Tasks.CORE_POOL_SIZE, Tasks.MAX_POOL_SIZE, Tasks.IDLE_WORKER_KEEP_ALIVE_NS, Tasks.DEFAULT_SCHEDULER_NAME);
   }

   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
      Parallelism.checkParallelism(parallelism);
      // A limit at or above the core pool size adds no restriction, so namedOrThis receives this
      // dispatcher; smaller limits go to the base class.
      return parallelism >= Tasks.CORE_POOL_SIZE ? Parallelism.namedOrThis(this, name) : super.limitedParallelism(parallelism, name);
   }

   @Override
   public void close() {
      throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
   }

   @Override
   public String toString() {
      return "Dispatchers.Default";
   }
}
