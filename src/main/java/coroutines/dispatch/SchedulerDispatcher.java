/*
 * Base dispatcher that owns one CoroutineScheduler, built in the constructor from core size,
 * maximum size, idle time and name. The scheduler also serves as its Executor. dispatch and
 * dispatchYield submit non-blocking work, and dispatchYield also asks for tail dispatch.
 * dispatchInternal lets callers set both flags.
 */
package coroutines.dispatch;

import coroutines.ExecutorCoroutineDispatcher;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;

public abstract class SchedulerDispatcher extends ExecutorCoroutineDispatcher {
   private final String schedulerName;
   private final int coreSize;
   private final int maxSize;
   private final long idleTime;
   /**
    * Assigned once in the constructor; nothing else in the class replaces it.
    */
   private CoroutineScheduler scheduler;

   public SchedulerDispatcher(int coreSize, int maxSize, long idleTime, String schedulerName) {
      this.schedulerName = schedulerName;
      this.coreSize = coreSize;
      this.maxSize = maxSize;
      this.idleTime = idleTime;
      this.scheduler = this.createScheduler();
   }

   private final CoroutineScheduler createScheduler() {
      return new CoroutineScheduler(this.coreSize, this.maxSize, this.idleTime, this.schedulerName);
   }

   @Override
   public void dispatch(CoroutineContext context, Runnable block) {
      CoroutineScheduler.dispatch$default(this.scheduler, block, false, false, 6, null);
   }

   @Override
   public void dispatchYield(CoroutineContext context, Runnable block) {
      CoroutineScheduler.dispatch$default(this.scheduler, block, false, true, 2, null);
   }

   /**
    * IoDispatcher uses this method to put blocking work on the default scheduler.
    */
   public final void dispatchInternal(Runnable block, boolean blocking, boolean tailDispatch) {
      this.scheduler.dispatch(block, blocking, tailDispatch);
   }

   @Override
   public Executor getExecutor() {
      return this.scheduler;
   }
}
