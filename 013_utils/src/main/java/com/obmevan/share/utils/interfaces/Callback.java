package com.obmevan.share.utils.interfaces;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * A {@code Callback} is essentially an operation which automatically makes use
 * of dependency injection/binding at the API level.
 *
 * In general, a callback is an optional operation to be performed based on a
 * variable circumstance (another operation). To provide operation-specific
 * context to a callback, arbitrary {@code context} arguments should be passed
 * to {@link #on(Object, Object...) #on()}.
 *
 * Operation-specific context depends on the implementation of the calling code.
 * Moreover, depending on the state of the system, the amount and order of
 * context arguments can vary, as well. Therefore, in general, designing usages
 * of {@code Callback}s in your API boils down to documenting as much context
 * information as is reasonably possible to insure easy maintenance of the code
 * in the future, preferably with normative/formal documentation online. If
 * there is no documentation on the specified {@code context}, have the
 * implementing callback ignore it (and attempt to use application-wide context
 * instead) or log a warning message.
 *
 * When using a {@code Callback} to dispatch a form of application-wide context,
 * it is a bad idea to make an assumption of the context parameters and commonly
 * a bad idea to use the {@code context} argument rather than your own
 * application-wide context.
 *
 * @see com.obmevan.share.utils.interfaces.Callback.Set Callback.Set
 * @see com.obmevan.share.utils.interfaces.Adapter Adapter
 *
 * @deprecated use {@link java.util.function.Consumer java.util.function.Consumer}
 */
@Deprecated
public interface Callback<V> extends Consumer<V>
{
   /**
    * Performs the callback operation on the given {@code data}.
    *
    * @param data
    * @param context (optional) optional context arguments for the callback
    */
   void on(V data, Object... context);

   /**
    * Bridges to Consumer. The varargs call passes no context, so on sees an empty array rather
    * than null, and implementations must handle a zero-length context.
    */
   @Override
   default void accept(V data)
   {
      on(data);
   }

   /**
    * An unused {@code Callback} that exists for use as generified reference
    * type to indicate the lack of callback.
    *
    */
   Callback noop = new Callback()
   {
      // Left raw so it can be assigned to a Callback of any element type without a cast. Both data
      // and context are discarded.
      @Override
      public void on(Object data, Object... context)
      {}
   };

   /**
    * {@code Callback} implementation to ignore/drop (most) arguments. Use this
    * implementation for when a {@code Callback} must be provided, but is not
    * needed or is optional.
    *
    * @param <V>
    */
   public final class Option<V> implements Callback<V>
   {
      /**
       * The body is empty, so every argument and the context are dropped on each call.
       */
      @Override
      public void on(V data, Object... context)
      {
      }
   }

   /**
    * Dispatches {@link #on(Object, Object...)} callbacks to a set of
    * {@link Callback callbacks}. Code referencing this interface can directly
    * add, modify in place, or remove from the set of callbacks to dispatch.
    *
    * Callbacks are processed for dispatch in an order that is implied by the
    * {@link java.util.Iterator Iterator} of the backing
    * {@link java.util.Collection Collection}.
    *
    */
   public static class Set<V> extends CopyOnWriteArraySet<Callback<V>> implements Callback<V>
   {
      public Set()
      {
         super();
      }

      /**
       * Callbacks that are equal are stored only once, because this is a set.
       */
      public Set(Collection<Callback<V>> toAdd)
      {
         super(toAdd);
      }

      /**
       * Iteration runs over a snapshot of the copy-on-write array. Callbacks added or removed
       * while dispatching do not change the current pass, and no ConcurrentModificationException
       * is raised. An exception from one callback ends the pass, so the callbacks after it are not
       * called.
       */
      @Override
      public void on(V data, Object... context)
      {
         for (Callback callback : this)
         {
            callback.on(data,context);
         }
      }
   }
}
