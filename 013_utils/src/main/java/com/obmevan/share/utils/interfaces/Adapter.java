package com.obmevan.share.utils.interfaces;

import java.util.function.Function;

/**
 * An {@code Adapter} is an operation on one type of object that captures some
 * sort of change that should happen based on the source value. This is similar
 * to the {@link java.util.function.Function java.util.function.Function}
 * interface, except an {@code Adapter} is always associated with two compatible
 * types of source values (e.g. from one adaptation to the next).
 * <p>
 * This interface is meant to be used to modify one thing to fit into another
 * position (or system) by modifying the image or associated information going
 * <em>into</em> the target system. For example, changing the options or state
 * of a request before it leaves your system.
 *
 * @see java.util.function.Function java.util.function.Function
 *
 * @deprecated use {@link java.util.function.Function java.util.function.Function}
 */
@Deprecated
public interface Adapter<V> extends Function<V, V>
{
   /**
    * Adapt the given value.
    *
    * @param value
    *
    * @return the adapted value
    */
   V adapt(V value);

   /**
    * Implementers supply only adapt. This bridge lets any Adapter be passed where a Function<V, V>
    * is expected, and apply returns exactly what adapt returns.
    */
   @Override
   default V apply(V value)
   {
      return adapt(value);
   }

   /**
    * An {@code AdapterDiff} still behaves like an {@code Adapter}, except the
    * output type does not have to match the input type.
    *
    */
   public interface Diff<FROM, TO>
   {
      public TO adapt(FROM value);

      /**
       * no-op/same identity adapter (returns the same instance always)
       */
      public static final class Same<T> implements Diff<T, T>
      {
         /**
          * Identity adapter: the argument comes back as the same instance, null included, with no
          * copy made.
          */
         @Override
         public T adapt(T value)
         {
            return value;
         }
      }
   }
}
