package com.obmevan.cattura_commons.utilities.exception;

import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.share.utils.reflection.ReflectionUtilities;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class ExceptionUtils {
	
	private ExceptionUtils() {}
	
	/**
	 * Tries to run a runner object without any Exceptions being thrown
	 * 
	 * @param $runner the runner instance to run
	 * 
	 * @return true if the runner successfully ran, otherwise false
	 */
	public static boolean doSafely(final Runnable $runner) {
		// -- make sure runner is valid first
		if($runner == null) 
			return false;
		
		// -- try to run it without oh snaps
		try {
			$runner.run();
			return true;
		}
		catch(final Exception $ignore) {
			// Failures are printed and returned as false; an Error still propagates, because only
			// Exception is caught.
			$ignore.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Tries to call the called object without any Exceptions being thrown
	 * 
	 * @param $callable the callable instance to call and retrieve
	 * 
	 * @return the generic object returned by the callable, else absent if the callable was null or failed
	 */
	public static <TYPE> Optional<TYPE> doSafely(final Callable<TYPE> $callable) {
		// -- make sure callable is valid first
		if($callable == null) 
			return Optional.absent();
		
		// -- try to run it without oh snaps
		try {
			// Optional.of throws on null, so a callable that returns null lands in the catch and
			// yields absent.
			return Optional.of($callable.call());
		}
		catch(final Exception $ignore) {
			return Optional.absent();
		}
	}
	
	public static <T extends Throwable> RuntimeException convertToRuntimeException(final String $explanation, final T $throwable) {
		// This always throws and never returns; the return type lets callers write "throw
		// convertToRuntimeException(...)" so the compiler sees that path end.
		throw new RuntimeException($explanation, $throwable);
	}
	
	public static Map<String, Object> convertToMap(final Throwable $throwable) {
		// ImmutableMap rejects null values, hence the "<no message>" and "<null>" placeholders.
		// convertFromMap reads these same keys back.
		final ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.<String, Object>builder()
				.put("type", $throwable.getClass().getName())
				.put("message", $throwable.getLocalizedMessage() == null ? "<no message>" : $throwable.getLocalizedMessage())
				.put("stack", ImmutableList.copyOf(Iterables.transform(Arrays.asList($throwable.getStackTrace()), new Function<StackTraceElement, Map<String, Object>>(){
					@Override
					public Map<String, Object> apply(final StackTraceElement $element) {
						// lineNumber may be negative for frames that have no known line, for
						// example native frames.
						return ImmutableMap.<String, Object>builder()
								.put("className", Objects.firstNonNull($element.getClassName(), "<null>"))
								.put("methodName", Objects.firstNonNull($element.getMethodName(), "<null>"))
								.put("fileName", Objects.firstNonNull($element.getFileName(), "<null>"))
								.put("lineNumber", $element.getLineNumber())
								.put("asString", Objects.firstNonNull($element.toString(), "<null>"))
								.build();
					}
				})));
		
		// Recurses once for each cause in the chain.
		if($throwable.getCause() != null)
			mapBuilder.put("cause", convertToMap($throwable.getCause()));
		
		return mapBuilder.build();
	}
	
	public static Exception convertFromMap(final Map<String, Object> $map) {
		return ExceptionUtils.convertFromMap($map, Exception.class);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T convertFromMap(final Map<String, Object> $map, final Class<T> $exceptionClass) {
		// The type and message are joined into one constructor argument, e.g.
		// "java.io.IOException: disk full". The exception built is always $exceptionClass, and a
		// missing "type" or "message" key throws NullPointerException.
		final T exception = (T) ReflectionUtilities.create($exceptionClass, new Object[]{$map.get("type").toString() + ": " + $map.get("message").toString()});
		
		// -- make sure exception is valid
		if(exception == null)
			throw new RuntimeException("Failed to create instance of: " + $exceptionClass);
		
		// -- inject type into exception
		ReflectionUtilities.inject(exception, Inject.Type.class, $map.get("type").toString());
		
		// -- inject message into exception
		ReflectionUtilities.inject(exception, Inject.Message.class, $map.get("message").toString());
		
		// -- build the stack trace and inject it into the exception created
		final List<StackTraceElement> stack = Lists.newArrayList();
		// Each entry needs className, methodName, fileName and a numeric lineNumber, as
		// convertToMap writes them; "<null>" placeholders come back as literal text.
		for(final Map<String, Object> stackEntry : (List<Map<String, Object>>) $map.get("stack")) {
			stack.add(new StackTraceElement(stackEntry.get("className").toString(), stackEntry.get("methodName").toString(), stackEntry.get("fileName").toString(), ((Number) stackEntry.get("lineNumber")).intValue()));
		}
		exception.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
		
		// -- check for cause exception
		if($map.containsKey("cause")) {
			// Causes are rebuilt with the same $exceptionClass, not with their recorded types.
			exception.initCause(convertFromMap((Map<String, Object>) $map.get("cause"), $exceptionClass));
		}
		
		return exception;
	}
	
	public static class SegmentationFaultException extends RuntimeException {
		
		// ===| CONSTRUCTORS |=====================================================================================================
		
		public SegmentationFaultException() {}
		
		public SegmentationFaultException(final String $message) {
			super($message);
		}
		
		// ===| STATIC CONSTRUCTORS |==============================================================================================
		
		public static SegmentationFaultException fromFile(final File $file) {
			final SegmentationFaultException exception = new SegmentationFaultException($file.getName());
			
			// -- parse file searching for stack information
			final List<StackTraceElement> stack = Lists.newArrayList();
			// Frames are collected only between a "Stack: " line and the next call_stub line;
			// other frame kinds are skipped.
			boolean inStack = false;
			for(final String line : new FileWrapper($file).readLines()) {
				// -- if entering stack...
				if(line.startsWith("Stack: ")) 
					inStack = true;
				
				// -- if exiting stack...
				else if(line.startsWith("v  ~StubRoutines::call_stub"))
					inStack = false;
				
				// -- if in native or VM stack entry...
				else if(inStack && (line.startsWith("C  ") || line.startsWith("V  "))) {
					// -- break line up into sections
					final String entry = line.substring(2).trim();
					// "[lib.so+0x10] foo" gives fileName "[lib.so+0x10]" and methodName "foo";
					// with no space, methodName is "".
					final String[] parts = entry.split(" ", 2);
					
					final String methodName = parts.length > 1 ? parts[1].trim() : "";
					
					final String className = "???";
					final String fileName = parts[0].trim();
					
					stack.add(new StackTraceElement(className, methodName, fileName, -1));
				}
				
				// -- if java stack entry...
				else if(inStack && line.startsWith("j  ")) {
					final String entry = line.substring(2).trim();
					
					// The split is at the last dot: "a.b.C.run()V" gives class "a.b.C", method
					// "run()V" and file "C". An entry with no dot throws
					// StringIndexOutOfBoundsException.
					final String methodName = entry.substring(entry.lastIndexOf(".") + 1);
					final String className = entry.substring(0, entry.lastIndexOf("."));
					final String fileName = className.substring(className.lastIndexOf(".") + 1);
					
					stack.add(new StackTraceElement(className, methodName, fileName, -1));
				}
			}
			// Every line number is -1, since these lines carry none.
			exception.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
			
			return exception;
		}
		
	}
	
	
	/**
	 * convertFromMap passes these markers to ReflectionUtilities.inject along with the recorded
	 * type and message.
	 */
	public final static class Inject {
		
		@Retention(RetentionPolicy.RUNTIME)
		@Target({ ElementType.FIELD })
		public @interface Type {}
		
		@Retention(RetentionPolicy.RUNTIME)
		@Target({ ElementType.FIELD })
		public @interface Message {}
		
		private Inject() {}
		
	}
	
}
