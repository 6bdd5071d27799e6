/*
 * Builds a Handler around a callback that takes one argument.
 */
package coroutines.handles;

import kotlin.jvm.functions.Function1;

public interface HandlerFactory {
   Handler create(Function1 callback);
}
