/*
 * Carries the outcome of an operation as an optional value, an optional Throwable and a message,
 * and any mix of the three may be set at once. Callers build one through the constructors or the
 * static make factories, then read it through or, getOrRethrow, rethrow, log, asSet, asOptional or
 * ifPresent. A non-null throwable alone decides hasError, and a non-null value alone decides
 * hasValue.
 */
package com.obmevan.share.utils.data_structures;

import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Either<V> {
	/**
	 * Never null, because setMessage maps null to an empty string.
	 */
	private String _message = "";
	private V _val;
	private Throwable _throwable;

	public Either() { }
	public Either(V $val) { setVal($val); }
	public Either(Throwable $ex) { setException($ex); }
	public Either(String $message, Throwable $ex) {
		setMessage($message);
		setException($ex);
	}
	public Either(String $message, Throwable $ex, V $val) {
		setMessage($message);
		setException($ex);
		setVal($val);
	}

	public static <T> Either<T> make(T $t) { return new Either<>($t); }
	public static <T> Either<T> make(Throwable $ex) { return new Either<>($ex); }
	public static <T> Either<T> make(String $message, Throwable $ex) { return new Either<>($message, $ex); }
	public static <T> Either<T> make(String $message, Throwable $ex, T $t) { return new Either<>($message, $ex, $t); }

	/**
	 * Gets the value or the provided alternate otherwise.  Note this may be null if both value and alternate or null
	 * @param $val
	 * @return
	 */
	public final V or(V $val) { return hasValue() ? _val : $val; }
	/**
	 * Primarily intended for use in property getters/setters probably within a try block suitable for using
	 * {@code return someObject.getSomeProperty().getOrRethrow(); }
	 * @return
	 */
	public final V getOrRethrow() {
		// The error wins even when a value is also present; without either, the result is null.
		if (hasError()) {
			throw new RuntimeException(_throwable);
		}
		return _val;
	}

	/**
	 * Throws an exception can be placed in {@code if (x.rethrow()) return; } or as {@code x.rethrow(); }
	 * @return
	 */
	public final boolean rethrow() {
		if (!hasError()) {
			return false;
		}
		// This method never returns true; with an error it always throws.
		throw new RuntimeException(_throwable);
	}

	public final boolean log(Logger $logger) { return log(_message, $logger); }
	public final boolean log(String $customMessage, Logger $logger) { return log($customMessage, $logger, Level.WARNING); }
	public final boolean log(String $customMessage, Logger $logger, Level $level) {
		if (!hasError()) {
			return false;
		}
		// Returns false, logging nothing, if the logger or level is null or the level is not
		// enabled.
		if ($logger != null && $level != null && $logger.isLoggable($level)) {
			$logger.log($level, $customMessage, _throwable);
			return true;
		}
		return false;
	}

	public final V getVal() { return _val; }
	public final void setVal(V $val) { _val = $val; }

	public final Throwable getException() { return _throwable; }
	public final void setException(Throwable $throwable) { _throwable = $throwable; }

	public final String getMessage() { return _message; }
	public final void setMessage(String $message) { _message = $message == null ? "" : $message; }
	public final void appendMessage(String $message) {
		if (!Validate.isValid($message)) {
			return;
		}
		// For example, "a" followed by "b" gives "a and b".
		_message = Joiner.on(" and ").join(_message, $message);
	}

	public final boolean hasError() {
		return _throwable != null;
	}

	public final boolean hasValue() {
		return _val != null;
	}

	public Set<V> asSet() {
		if (!hasValue()) {
			return Collections.emptySet();
		}
		// Holds exactly one element, and callers cannot modify it.
		return ImmutableSet.of(_val);
	}
	public Optional<V> asOptional() {
		// Since the value is non-null here, ofNullable always yields a present Optional.
		return hasValue() ? Optional.ofNullable(_val) : Optional.empty();
	}
	public void ifPresent(Consumer<V> $callback) {
		if (!hasValue()) {
			return;
		}
		// The callback runs only when the value is non-null.
		$callback.accept(_val);
	}
}
