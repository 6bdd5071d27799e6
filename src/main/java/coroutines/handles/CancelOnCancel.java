/*
 * Callback that cancels the job with a CancellationException carrying the received Throwable's
 * message. When the callback gets null, the job is left alone.
 */
package coroutines.handles;

import coroutines.Job;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CancelOnCancel implements Function1 {
   final Job job;

   public CancelOnCancel(Job job) {
      this.job = job;
   }

   public final void cancelJob(Throwable it) {
      if (it != null) {
         this.job.cancel(new CancellationException(it.getMessage()));
      }
   }

   @Override
   public Object invoke(Object p1) {
      this.cancelJob((Throwable)p1);
      return Unit.INSTANCE;
   }
}
