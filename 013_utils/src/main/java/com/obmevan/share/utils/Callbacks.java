/*
 * Builds Callback instances. One wrapper hands each call to a shared thread pool, and one adapter
 * passes the callback's argument and varargs to a named method through reflection. AppendTo writes
 * strings with a prefix and suffix, and noop does nothing. The reflective adapter binds to the
 * first method with a matching name that getDeclaredMethods returns, so overloads are not told
 * apart and inherited methods are not searched.
 */
package com.obmevan.share.utils;

import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public final class Callbacks {

    /**
     * Every asynchronous wrapper shares this pool. A cached pool creates threads as needed, so
     * callbacks may run at the same time and in no fixed order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Callbacks() {
        // static class
    }

    public static <TYPE> Callback<TYPE> asynchronous(final Callback<TYPE> callback) {
        // The caller returns at once. Exceptions from the wrapped callback are thrown on the pool
        // thread, not to the caller.
        return (TYPE arg, Object... varargs) -> EXECUTOR.execute(() -> callback.on(arg, varargs));
    }

    public static <TYPE> Callback<TYPE> forMethod(final Class clazz,final String methodName) {
        // A null target suits only static methods.
        return forMethod(clazz, null, methodName);
    }

    public static <TYPE> Callback<TYPE> forMethod(final Object object,final String methodName) {
        return forMethod(object.getClass(), object, methodName);
    }

    /**
     * The lookup happens once, when the callback is built. An unknown name throws here rather than
     * when the callback is called.
     */
    private static <TYPE> Callback<TYPE> forMethod(final Class clazz,final Object object, final String methodName) {
        for(final Method method: clazz.getDeclaredMethods()) {
            if(method.getName().equals(methodName))
            {
                return (final TYPE arg, final Object... varargs) -> {
                    // The invoked arguments are arg followed by the varargs; for example, on("a",
                    // 1, 2) calls method("a", 1, 2). Their count and types must match the method's
                    // parameters, or invoke throws IllegalArgumentException, which is rethrown as
                    // RuntimeException.
                    final List<Object> args = Lists.newArrayList();
                    args.add(arg);
                    args.addAll(Arrays.asList(varargs));
                    // Locking on the Method keeps the save, set and restore of the accessible flag
                    // consistent when several threads use the same callback.
                    synchronized (method) {
                    final boolean isAccessible = method.isAccessible();
                    try
                    {
                        method.setAccessible(true);
                        method.invoke(object, args.toArray(new Object[args.size()]));
                    }
                    catch(final IllegalAccessException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                    catch(final IllegalArgumentException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                    catch(final InvocationTargetException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                    finally
                    {
                        method.setAccessible(isAccessible);
                    }
                    }
                };
            }
        }
        throw new IllegalArgumentException("Method `" + methodName + "` not found in class `" + clazz.getName() + "`");
    }

    public static class AppendTo implements Callback<String>
    {
        private final Appendable _appendable;
        private String _prefix = "";
        private String _suffix = "";
        public AppendTo(final Appendable appendable)
        {
            this._appendable = appendable;
        }
        public AppendTo withPrefix(final String prefix)
        {
            // Each with* method returns a new instance that shares the same Appendable, so the
            // original keeps its own prefix and suffix.
            final AppendTo appendTo = new AppendTo(this._appendable);
            appendTo._prefix = prefix;
            appendTo._suffix = this._suffix;
            return appendTo;
        }
        public AppendTo withSuffix(final String suffix)
        {
            final AppendTo appendTo = new AppendTo(this._appendable);
            appendTo._prefix = this._prefix;
            appendTo._suffix = suffix;
            return appendTo;
        }
        @Override
        public void on(final String string, final Object... varargs)
        {
            try
            {
                // The varargs are ignored. With prefix "[" and suffix "]", on("x") appends "[x]".
                this._appendable.append(this._prefix).append(string).append(this._suffix);
            }
            catch(final IOException ex)
            {
                throw new RuntimeException(ex.getLocalizedMessage(), ex);
            }
        }

    }

    public static <ANYTHING> Callback<ANYTHING> noop()
    {
        return (ANYTHING anything, Object... varargs) -> {};
    }
}
