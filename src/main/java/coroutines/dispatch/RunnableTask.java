/*
 * Wraps a Runnable as a scheduler Task with a submission time and blocking flag. toString shows
 * the block's class name, its hex address, the time and the blocking label.
 */
package coroutines.dispatch;

import coroutines.DebugStrings;

final class RunnableTask extends Task {
   public final Runnable block;

   public RunnableTask(Runnable block, long submissionTime, boolean isBlocking) {
      super(submissionTime, isBlocking);
      this.block = block;
   }

   @Override
   public void run() {
      this.block.run();
   }

   @Override
   public String toString() {
      return "Task[" + DebugStrings.getClassSimpleName(this.block) + '@' + DebugStrings.getHexAddress(this.block) + ", " + this.submissionTime + ", " + Tasks.blockingLabel(this.isBlocking) + ']';
   }
}
