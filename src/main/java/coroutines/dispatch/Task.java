/*
 * Base for schedulable work, holding a submission time and a blocking flag; the no-argument form
 * uses zero and false.
 */
package coroutines.dispatch;

public abstract class Task implements Runnable {
   public long submissionTime;
   public boolean isBlocking;

   public Task(long submissionTime, boolean isBlocking) {
      this.submissionTime = submissionTime;
      this.isBlocking = isBlocking;
   }

   public Task() {
      this(0L, false);
   }
}
