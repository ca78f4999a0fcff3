package com.obmevan.share.utils.reflection;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * {@link ReflectWrapper} wraps a {@link Class}, potentially associated with an
 * {@link Object instance} and provides common operations for use on the wrapped
 * class.
 * <p>
 * {@code ReflectWrapper}s can be constructed for class-agnostic or
 * {@link Class specific} use by
 * {@link ReflectWrapper#forClass(Class) wrapping a Class} or simply an
 * {@link Object instance} of a {@link Class}.
 * 
 */
public class ReflectWrapper
{
   public static class Predicates
   {
      /**
       * @return a {@link Predicate} that returns true if the source
       *         {@link Member} has any of the given annotations.
       * 
       * @param annotations
       */
      public static Predicate<Member> annotatedWith(final Class<? extends Annotation>... annotations)
      {
         // The annotation types are copied into a set, so duplicates collapse. With no annotations
         // given, the predicate never matches. It accepts any Member, so it also serves as a Field
         // or Method predicate.
         return new Predicate<ReflectWrapper.Member>()
         {
            private Set<Class<? extends Annotation>> _annotations = Sets.newHashSet(annotations);
            
            @Override
            public boolean apply(Member member)
            {
               for (Class<? extends Annotation> annotation : _annotations)
               {
                  if (member.annotation(annotation).isPresent())
                  {
                     return true;
                  }
               }
               return false;
            }
         };
      }
      
      /**
       * Gets any source {@code Field} with the {@code static} and
       * {@code final} modifiers
       * 
       * @return predicate as per above
       */
      public static Predicate<Field> isConstant()
      {
         return new Predicate<Field>()
         {
            @Override
            public boolean apply(Field field)
            {
               // Both modifiers are required; a static non-final field does not match.
               return field.isFinal() && field.isStatic();
            }
         };
      }
   }
   
   /**
    * For forClass wrappers this differs from _subject's class, and _subject is null.
    */
   private final Class _class;
   
   private final Object _subject;
   
   /**
    * Flag indicating whether or not to search through the super classes to find
    * inherited fields/methods/annotations/etc.
    */
   private boolean _searchSuper = false;
   
   /**
    * subject must be non-null, because getClass is called on it.
    */
   private ReflectWrapper(Object subject)
   {
      this(subject, subject.getClass());
   }
   
   private ReflectWrapper(Object subject, Class clazz)
   {
      super();
      _subject = subject;
      _class = clazz;
   }
   
   /**
    * Sets the {@link #_searchSuper} flag on a copy of this
    * {@link ReflectWrapper}.
    * 
    * @param searchSuper
    * @return a copy of this {@code ReflectWrapper} with the given
    *         setting.
    */
   public ReflectWrapper searchSuper(boolean searchSuper)
   {
      // The copy shares the same subject and class, and this wrapper's flag is left unchanged.
      ReflectWrapper wrapper = new ReflectWrapper(_subject, _class);
      wrapper._searchSuper = searchSuper;
      return wrapper;
   }
   
   /**
    * @return the value of the given field
    * @param key
    */
   public Object get(String key)
   {
      // With searchSuper off, an unknown name gives IllegalArgumentException. With it on, field
      // returns null, so this line throws NullPointerException.
      return field(key).get();
   }
   
   /**
    * Set the given value on the given key
    * 
    * @param key
    * @param value
    * @return this instance
    */
   public ReflectWrapper set(String key, Object value)
   {
      field(key).set(value);
      return this;
   }
   
   /**
    * See {@link #set(String, Object)}. Sets the value on every field annotated
    * with the given annotation.
    * 
    * @param annotation
    * @param value
    * 
    * @return this instance
    */
   public ReflectWrapper inject(Class<? extends Annotation> annotation, Object value)
   {
      return inject(Predicates.annotatedWith(annotation), value);
   }
   
   /**
    * See {@link #set(String, Object)}. Sets the value on every field matching
    * the given predicate.
    * 
    * @param predicate
    * @param value
    * @return this instance
    */
   public ReflectWrapper inject(Predicate<? super Field> predicate, Object value)
   {
      // Every matching field receives the same value. If one set fails, the fields already set
      // keep the new value.
      for (Field field : fields(predicate).values())
      {
         field.set(value);
      }
      return this;
   }
   
   /**
    * Return the fields of the source {@link Class} that satiate the given
    * {@link Predicate}.
    * 
    * @param predicate
    *           the predicate to use for determining which fields to return
    * @return the immutable {@link Map} of {@link String} to {@link Field} with
    *         the {@link Predicate}
    * 
    * @see Maps#filterValues(Map, Predicate)
    */
   public Map<String, Field> fields(Predicate<? super Field> predicate)
   {
      // filterValues returns a view, so the predicate is applied on each access rather than once.
      return Maps.filterValues(fields(), predicate);
   }
   
   /**
    * @return the total map of {@link String} to {@link Field} contained in the
    *         source {@link Class}
    */
   public Map<String, Field> fields()
   {
      // Insertion order follows declaration order. A name that reappears in an ancestor leaves
      // the earlier entry in place, so the entry holds the field of the nearest declaring class.
      Map<String, Field> fields = Maps.newLinkedHashMap();
      for (java.lang.reflect.Field field : _class.getDeclaredFields())
      {
         fields.put(field.getName(), new Field(field));
      }
      if (_searchSuper)
      {
         Class superclass = _class.getSuperclass();
         while (superclass != null)
         {
            for (java.lang.reflect.Field field : superclass.getDeclaredFields())
            {
               if (!fields.containsKey(field.getName()))
               {
                  fields.put(field.getName(), new Field(field));
               }
            }
            superclass = superclass.getSuperclass();
         }
      }
      return ImmutableMap.copyOf(fields);
   }
   
   public Map<String, Method> methods(Predicate<? super Method> predicate)
   {
      return Maps.filterValues(methods(), predicate);
   }
   
   /**
    * Get all {@link Method}s declared in the source {@link Class}, including
    * {@code public}/{@code protected}/{@code private} methods, as well as those
    * of every ancestor when {@link #searchSuper(boolean)} is enabled.
    * 
    * @return the total map of {@link String} to {@link Method#name() Method's
    *         name} and {@link Method}
    * 
    * @see java.lang.Class#getDeclaredMethods() Class#getDeclaredMethods
    */
   public Map<String, Method> methods()
   {
      Map<String, Method> methods = Maps.newLinkedHashMap();
      // Keyed by name only, so overloads collapse into one entry. The JDK does not specify the
      // order of getDeclaredMethods, so which overload remains is not fixed. Ancestors override
      // names.
      for (java.lang.reflect.Method method : _class.getDeclaredMethods())
      {
         methods.put(method.getName(), new Method(method));
      }
      if (_searchSuper)
      {
         Class superclass = _class.getSuperclass();
         while (superclass != null)
         {
            for (java.lang.reflect.Method method : superclass.getDeclaredMethods())
            {
               methods.put(method.getName(), new Method(method));
            }
            superclass = superclass.getSuperclass();
         }
      }
      return ImmutableMap.copyOf(methods);
   }
   
   /**
    * With searchSuper off, getDeclaredMethod is given no parameter types, so only a no-argument
    * method is found. With it on, any arity matches by name, and null is returned when nothing
    * matches.
    */
   public Method method(String name)
   {
      try
      {
         if (_searchSuper == false)
         {
            return new Method(_class.getDeclaredMethod(name));
         }
         else
         {
            return methods().get(name);
         }
      }
      catch (NoSuchMethodException exception)
      {
         throw new IllegalArgumentException(exception);
      }
      catch (SecurityException exception)
      {
         throw new RuntimeException(exception);
      }
   }
   
   /**
    * With searchSuper off, an unknown name throws IllegalArgumentException. With it on, null is
    * returned instead.
    */
   public Field field(String name)
   {
      try
      {
         if (_searchSuper == false)
         {
            return new Field(_class.getDeclaredField(name));
         }
         else
         {
            return fields().get(name);
         }
      }
      catch (NoSuchFieldException exception)
      {
         throw new IllegalArgumentException(exception);
      }
      catch (SecurityException exception)
      {
         throw new RuntimeException(exception);
      }
   }
   
   /**
    * @return the set of {@link Class#getAnnotations() annotations} on this
    *         {@link Class source}
    */
   public Set<Annotation> annotations()
   {
      // Equal annotations found on several classes collapse into one, and order is not kept.
      Set<Annotation> annotations = Sets.newHashSet(_class.getAnnotations());
      if (_searchSuper)
      {
         Class clazz = _class.getSuperclass();
         while (clazz != null)
         {
            annotations.addAll(Arrays.asList(clazz.getAnnotations()));
            clazz = clazz.getSuperclass();
         }
      }
      return ImmutableSet.copyOf(annotations);
   }
   
   /**
    * @return the {@link Optional} {@link Annotation#annotationType() typed}
    *         {@link Class#getAnnotation(Class) annotation} on the source
    *         {@link Class}.
    */
   public <T extends Annotation> Optional<T> annotation(Class<T> type)
   {
      // The wrapped class is checked first, then ancestors from nearest upward; the first match is
      // returned.
      Optional<Annotation> annotation = _class.isAnnotationPresent(type) ? Optional.fromNullable(_class.getAnnotation(type)) : Optional.<Annotation> absent();
      if (annotation.isPresent() == false && _searchSuper)
      {
         if (_searchSuper)
         {
            Class clazz = _class.getSuperclass();
            while (clazz != null)
            {
               if (clazz.isAnnotationPresent(type))
               {
                  return Optional.fromNullable((T) clazz.getAnnotation(type));
               }
               clazz = clazz.getSuperclass();
            }
         }
         return Optional.absent();
      }
      else
      {
         return Optional.<T> fromNullable((T) annotation.orNull());
      }
   }
   
   /**
    * Wrap the instance of the {@link Object}.
    * 
    * @param object
    *           the non-null {@link Object} that a {@link ReflectWrapper}
    *           eliminates the need to check (a lot) when programmatically
    *           introspecting {@link Object}s.
    * 
    * @return the wrapped {@code ReflectWrapper}
    */
   public static ReflectWrapper forInstance(Object object)
   {
      return new ReflectWrapper(object);
   }
   
   /**
    * Wrap a {@link Class} to perform more easily performed common operations
    * inbetween objects in use in/out of the wrapped domains.
    * 
    * @param clazz
    * @return a {@code ReflectWrapper} without an instance
    */
   public static ReflectWrapper forClass(Class clazz)
   {
      // With a null subject, only static fields and methods can be read, set or invoked. Instance
      // members fail inside the reflection call.
      return new ReflectWrapper(null, clazz);
   }
   
   /**
    * @return the wrapped {@link Class}
    */
   public Class type()
   {
      return _class;
   }
   
   /**
    * The <b class="red">source</b> {@link Object}.
    * 
    * @see #forInstance(Object)
    */
   public Object unwrap()
   {
      return _subject;
   }
   
   /**
    * Non-static inner class, so each Field and Method uses the enclosing wrapper's _subject as the
    * target object of get, set and invoke.
    */
   public abstract class Member
   {
      private java.lang.reflect.Member _member;
      
      protected Member(java.lang.reflect.Member member)
      {
         super();
         _member = member;
      }
      
      public abstract Class type();
      
      public java.lang.reflect.Member unwrap()
      {
         return _member;
      }
      
      public String name()
      {
         return _member.getName();
      }
      
      public Set<Annotation> annotations()
      {
         // Returns a new mutable set on each call.
         return _member instanceof AnnotatedElement ? Sets.newHashSet(((AnnotatedElement) _member).getAnnotations()) : Collections.<Annotation> emptySet();
      }
      
      public <T extends Annotation> Optional<T> annotation(Class<T> type)
      {
         return _member instanceof AnnotatedElement ? Optional.<T> fromNullable(((AnnotatedElement) _member).<T> getAnnotation(type)) : Optional.<T> absent();
      }
      
      public boolean isPublic()
      {
         return Modifier.isPublic(_member.getModifiers());
      }
      
      public boolean isAbstract()
      {
         return Modifier.isAbstract(_member.getModifiers());
      }
      
      public boolean isFinal()
      {
         return Modifier.isFinal(_member.getModifiers());
      }
      
      public boolean isStatic()
      {
         return Modifier.isStatic(_member.getModifiers());
      }
      
      public boolean isProtected()
      {
         return Modifier.isProtected(_member.getModifiers());
      }
      
      public boolean isPrivate()
      {
         return Modifier.isPrivate(_member.getModifiers());
      }
      
      public boolean isNative()
      {
         return Modifier.isNative(_member.getModifiers());
      }
      
      public boolean isSynchronized()
      {
         return Modifier.isSynchronized(_member.getModifiers());
      }
      
      public boolean isTransient()
      {
         return Modifier.isTransient(_member.getModifiers());
      }
      
      public boolean isVolatile()
      {
         return Modifier.isVolatile(_member.getModifiers());
      }
      
      public boolean isStrict()
      {
         return Modifier.isStrict(_member.getModifiers());
      }
   }
   
   public class Field extends Member
   {
      private java.lang.reflect.Field _field;
      
      Field(java.lang.reflect.Field field)
      {
         super(field);
         _field = field;
      }
      
      /**
       * Access checks are lifted only for this call, and the flag is always false afterwards.
       * IllegalArgumentException, such as a type mismatch, propagates unchanged;
       * IllegalAccessException is wrapped unchecked.
       */
      public void set(Object value)
      {
         try
         {
            _field.setAccessible(true);
            _field.set(_subject, value);
         }
         catch (IllegalArgumentException exception)
         {
            throw exception;
         }
         catch (IllegalAccessException exception)
         {
            throw new RuntimeException(exception);
         }
         finally
         {
            _field.setAccessible(false);
         }
      }
      
      /**
       * The cast is unchecked, so a wrong T shows up as ClassCastException at the caller's
       * assignment.
       */
      public <T> T get()
      {
         try
         {
            _field.setAccessible(true);
            return (T) _field.get(_subject);
         }
         catch (IllegalArgumentException e)
         {
            throw e;
         }
         catch (IllegalAccessException e)
         {
            throw new RuntimeException(e);
         }
         finally
         {
            _field.setAccessible(false);
         }
      }
      
      @Override
      public java.lang.reflect.Field unwrap()
      {
         return _field;
      }
      
      @Override
      public Class type()
      {
         return _field.getType();
      }
   }
   
   public class Method extends Member
   {
      final java.lang.reflect.Method _method;
      
      Method(java.lang.reflect.Method method)
      {
         super(method);
         _method = method;
      }
      
      /**
       * An exception thrown by the target method becomes the cause of the RuntimeException, with
       * the InvocationTargetException layer removed.
       */
      public Object invoke(Object... args)
      {
         Object result;
         try
         {
            _method.setAccessible(true);
            result = _method.invoke(_subject, args);
            
         }
         catch (IllegalAccessException exception)
         {
            throw new RuntimeException(exception);
         }
         catch (IllegalArgumentException exception)
         {
            throw exception;
         }
         catch (InvocationTargetException exception)
         {
            throw new RuntimeException(exception.getCause());
         }
         finally
         {
            _method.setAccessible(false);
         }
         return result;
      }
      
      @Override
      public java.lang.reflect.Method unwrap()
      {
         return _method;
      }
      
      @Override
      public Class type()
      {
         // For methods, type means the declared return type.
         return _method.getReturnType();
      }
   }
}
