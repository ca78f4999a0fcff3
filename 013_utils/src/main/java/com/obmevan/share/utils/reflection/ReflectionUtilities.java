/*
 * Static reflection helpers that build objects, call methods, read and write fields, inject values
 * into annotated fields and capture the current call stack. Most helpers wrap checked reflection
 * exceptions in RuntimeException. The argument-driven helpers, create and call, try each candidate
 * constructor or method in turn and return null when none accepts the arguments. The stack helpers
 * build MethodCallInfo entries from a filtered stack trace, and printStackTrace logs a throwable
 * attributed to its own top frame.
 */
package com.obmevan.share.utils.reflection;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lombok.EqualsAndHashCode;
import lombok.ToString;

public final class ReflectionUtilities {

    private static final String NAME = ReflectionUtilities.class.getSimpleName();
    /**
     * Named by the class's simple name; MethodCallInfo logs class-loading failures through it.
     */
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ReflectionUtilities() {
    }

    public static Object create(String className, Object... args) {
        Class cls;
        try {
            // Uses Class.forName with the caller's loader, so the class must be visible from this
            // class's loader.
            cls =  Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        return create(cls, args);
    }

    /**
     * With no arguments, uses the public no-argument constructor via newInstance. Otherwise tries
     * each public constructor in the order getConstructors returns them, skipping any whose
     * invocation fails, typically because of a wrong argument count or type. Returns null if no
     * constructor accepts the arguments.
     */
    public static <T> T create(Class<T> clazz, Object... args) {
        try {
            if (args.length == 0) {
                return clazz.newInstance();
            } else {
                Constructor[] constructors = clazz.getConstructors();
                for (Constructor c : constructors) {
                    try {
                        return (T) c.newInstance(args);
                    } catch (InvocationTargetException invocationException) {
                        // A failure inside a constructor body stops the search; this wrapper is
                        // then caught by the outer catch and wrapped again, so the original cause
                        // sits two levels down.
                        throw new RuntimeException(invocationException);
                        /* Pass through exceptions that may have been thrown during the invocation. */
                    } catch (Exception e) {
                        /* Inspect the next constructor if instantiation failed. */
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return null;
    }

    /**
     * Searches public methods, including inherited ones, whose name matches exactly; overloads are
     * tried in array order until one accepts the arguments.
     */
    public static Object call(Object object, String methodName, Object... args) {
        return chooseAndCallMethod(object, filterMethodsByName(object.getClass().getMethods(), methodName), args);
    }

    /**
     * Searches only methods declared by the runtime class itself, of any access, so inherited
     * methods are not found.
     */
    public static Object callDeclared(Object object, String methodName, Object... args) {
        return chooseAndCallMethod(object, filterMethodsByName(object.getClass().getDeclaredMethods(), methodName), args);
    }

    public static <T> T get(Object object, String fieldName) {
        try {
            Class cls = object.getClass();
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass raises NoSuchFieldException, wrapped in RuntimeException.
            Field field = cls.getDeclaredField(fieldName);
            boolean wasAccessible = field.isAccessible();
            field.setAccessible(true);
            T value = (T) field.get(object);
            // The previous accessibility flag is restored once the read succeeds.
            field.setAccessible(wasAccessible);
            return value;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void set(Object object, String fieldName, Object value) {
        try {
            Class cls = object.getClass();
            Field field = cls.getDeclaredField(fieldName);
            boolean wasAccessible = field.isAccessible();
            field.setAccessible(true);
            field.set(object, value);
            field.setAccessible(wasAccessible);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static MethodCallInfo getCalleeInfo() {
        // Level 1 yields the frame of the method that called getCalleeInfo. The list from
        // getCallFrameInfo() starts at getCallFrameInfo(int), then getCalleeInfo, then its caller,
        // and level+1 = 2 selects that caller.
        return getCallFrameInfo(1);
    }

    public static MethodCallInfo getCallerInfo() {
        // Level 2 selects index 3: past getCallFrameInfo(int), getCallerInfo and the method that
        // called it, yielding that method's own caller.
        return getCallFrameInfo(2);
    }

    public static MethodCallInfo getCallFrameInfo(int level) {
        // The +1 skips this method's own frame, which sits at index 0 of the returned list.
        return getCallFrameInfo().get(level + 1);
    }

    /**
     * Returns frames outermost-last, starting with the direct caller of this method, or null if
     * the scan throws.
     */
    public static List<MethodCallInfo> getCallFrameInfo() {
        try {
            List<StackTraceElement> stackTrace = ImmutableList.copyOf(Iterables.filter(Arrays.asList(new Throwable().getStackTrace()),
                                                                      new Predicate<StackTraceElement>() {
                                                                          @Override
                                                                          public boolean apply(StackTraceElement element) {
                                                                              String methodName = element.getMethodName();
                                                                              String className = element.getClassName();
                                                                              // Constructor frames are always kept, because
                                                                              // "<init>" is never returned by getDeclaredMethods.
                                                                              if (element.getMethodName().equals("<init>")) {
                                                                                  return true;
                                                                              }
                                                                              try {
                                                                                  // Keeps a frame only if its class loads and declares
                                                                                  // a non-synthetic, non-bridge method of that name.
                                                                                  // Frames of static initializers, of classes this
                                                                                  // loader cannot find, and of synthetic methods such
                                                                                  // as lambda bodies are dropped.
                                                                                  for (Method method : Class.forName(element.getClassName()).getDeclaredMethods()) {
                                                                                      if (method.getName().equals(methodName)
                                                                                          && (!method.isSynthetic()) && (!method.isBridge())) {
                                                                                          return true;
                                                                                      }
                                                                                  }
                                                                                  return false;
                                                                              } catch (ClassNotFoundException e) {
                                                                                  return false;
                                                                              }
                                                                          }
                                                                      }));

            List<MethodCallInfo> methodCalls = new ArrayList<MethodCallInfo>();
            // Starts at 1 to drop the frame of this method itself, which is element 0 of the
            // Throwable's trace.
            for (int i = 1; i < stackTrace.size(); i++) {
                StackTraceElement elt = stackTrace.get(i);
                methodCalls.add(new MethodCallInfo(elt.getClassName(), elt.getMethodName(), elt.getLineNumber()));
            }
            return Collections.unmodifiableList(methodCalls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets every field carrying the annotation, and the annotation needs runtime retention to be
     * seen. With considerInheritance true it walks the runtime class and then each superclass up
     * to Object. Otherwise it checks only the runtime class.
     */
    public static void inject(Object target,
                              Class<? extends Annotation> annotation,
                              Object value,
                              boolean considerInheritance) {
        Class clazz = target.getClass();
        do {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    AtomicBoolean wasAccessible = new AtomicBoolean(false);
                    try {
                        wasAccessible.set(field.isAccessible());
                        field.setAccessible(true);
                        field.set(target, value);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex.getLocalizedMessage(), ex);
                    } finally {
                        // Runs even when the set fails, so the field's previous accessibility is
                        // always restored.
                        field.setAccessible(wasAccessible.get());
                    }
                }
            }
            if (considerInheritance == false) {
                break;
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
    }

    /**
     * Sets only the first annotated field that getDeclaredFields returns on the runtime class and
     * returns that field's annotation instance, or null if no field carries it. Accessibility is
     * left false afterwards regardless of its prior value.
     */
    public static <ANNOTATION extends Annotation> ANNOTATION inject(Object target,
                                                                    Class<ANNOTATION> annotation,
                                                                    Object value) {
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation)) {
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                    field.setAccessible(false);
                    return field.getAnnotation(annotation);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        return null;
    }

    public static Object callStatic(Method method, Object... args) {
        // Method.invoke ignores the instance argument for static methods, so null is passed.
        return callInstance(null, method, args);
    }

    public static Object callInstance(Object instance, Method method, Object... args) {
        // Captured before the try so the finally block can restore it whether invoke succeeds or
        // fails.
        boolean wasAccessible = method.isAccessible();
        try {
            method.setAccessible(true);
            return method.invoke(instance, args);
        } catch (InvocationTargetException invocationException) {
            throw new RuntimeException(invocationException);
            /* Pass through exceptions that may have been thrown during the invocation. */
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            method.setAccessible(wasAccessible);
        }
    }

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        return getMethod(getClass(className), methodName, parameterTypes);
    }

    /**
     * Class.getMethod finds only public methods, including inherited ones, with exactly matching
     * parameter types.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } catch (SecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static List<Method> filterMethodsByName(Method[] methods, String methodName) {
        return filterMethodsByName(Arrays.asList(methods), methodName);
    }

    /**
     * Keeps the input order and returns an immutable copy.
     */
    private static List<Method> filterMethodsByName(List<Method> methods, final String methodName) {
        return ImmutableList.copyOf(Iterables.filter(methods, new Predicate<Method>() {
            @Override
            public boolean apply(Method method) {
                return method.getName().equals(methodName);
            }
        }));
    }

    /**
     * Returns the first successful invocation's result. A null result cannot be told apart from a
     * method returning null, a void method, or no method accepting the arguments. For example,
     * with overloads foo(int) and foo(String) called with "x", foo(int) fails argument checking
     * and is skipped, and foo(String) runs.
     */
    private static Object chooseAndCallMethod(Object object, List<Method> methods, Object[] args) {
        for (Method method : methods) {
            boolean wasAccessible = method.isAccessible();
            try {
                method.setAccessible(true);
                return method.invoke(object, args);
            } catch (InvocationTargetException invocationException) {
                throw new RuntimeException(invocationException);
                /* Pass through exceptions that may have been thrown during the invocation. */
            } catch (Exception e) {
                /* Do nothing. */
            } finally {
                method.setAccessible(wasAccessible);
            }
        }
        return null;
    }

    /**
     * Lombok generates toString, equals and hashCode from the three fields.
     */
    @ToString
    @EqualsAndHashCode
    public static class MethodCallInfo {

        /**
         * The name of the called method.
         */
        private String _method;

        /**
         * The class to be called.
         */
        private Class _class;

        /**
         * The line from the stack.
         */
        private int _line;

        /**
         * Creates a new instance.
         */
        public MethodCallInfo() {
        }

        /**
         * Fields are assigned only after the class loads. If loading fails, the error is logged
         * and all three fields keep their defaults of null, null and 0.
         */
        public MethodCallInfo(String className, String methodName, int line) {
            try {
                _class = Class.forName(className);
                _method = methodName;
                _line = line;
            } catch (ClassNotFoundException ex) {
                printStackTrace(LOGGER, ex);
            }
        }

        public MethodCallInfo(Class clazz, String methodName, int line) {
            _class = clazz;
            _method = methodName;
            _line = line;
        }

        public Class getCalledClass() {
            return _class;
        }

        public String getMethodName() {
            return _method;
        }

        public int getLineNumber() {
            return _line;
        }
    }

    public static void printStackTrace(Logger logger, Throwable throwable) {
        printStackTrace(logger, Level.SEVERE, throwable);
    }

    public static void printStackTrace(Logger logger, Level level, Throwable throwable) {
        // The record names the throwable's top frame as its source, not the logging call site.
        // This requires a non-empty stack trace, otherwise indexing [0] throws.
        String sourceClass = throwable.getStackTrace()[0].getClassName();
        String sourceMethod = throwable.getStackTrace()[0].getMethodName();
        LogRecord record = new LogRecord(level, throwable.getLocalizedMessage());
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        // Attaching the throwable lets log handlers print its full stack trace.
        record.setThrown(throwable);
        logger.log(record);
    }
}
