package com.obmevan.share.utils.data_structures;

import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Joiner;

/* Common Tuple Data Types */
@Deprecated
public class Tuple {
	public static class Partial {
		public enum TYPE {
			TRUE,
			FALSE,
			PARTIALLY,
			UNKNOWN;

			public Partial asPartial() {
				return new Partial(this);
			}
			public Partial asPartial(String $message) {
				return new Partial(this, $message);
			}

			public boolean isAtLeastPartiallyValid() {
				// FALSE and UNKNOWN both count as not valid.
				return this == TRUE || this == PARTIALLY;
			}
		}

		private TYPE _type = TYPE.UNKNOWN;
		private String _message = "";

		public Partial() { }
		public Partial(TYPE $type) { setType($type); }
		public Partial(String $message) { setMessage($message); }
		public Partial(TYPE $type, String $message) {
			setType($type);
			setMessage($message);
		}

		public final TYPE getType() { return _type; }
		/**
		 * A null type is stored as UNKNOWN, so getType() never returns null.
		 */
		public final void setType(TYPE $type) { _type = $type == null ? TYPE.UNKNOWN : $type; }

		public final String getMessage() { return _message; }
		public final void setMessage(String $message) { _message = $message == null ? "" : $message; }
		public final void appendMessage(String $message) {
			if (!Validate.isValid($message)) {
				return;
			}
			_message = Joiner.on(" and ").join(_message, $message);
		}

		/**
		 * Simplifies the process in the case you want to select one type if ANY results are true. The partially type is selected if both true and false are valid.
		 * @param $conditions
		 */
		public final void updateTypeFromConditions(boolean ... $conditions) {
			// When Validate.isValid rejects the flag array, the type stays unchanged.
			if (!Validate.isValid($conditions)) {
				return;
			}

			boolean foundTrue = false;
			boolean foundFalse = false;
			for (boolean condition : $conditions) {
				if (condition) {
					foundTrue = true;
				} else {
					foundFalse = true;
				}
			}

			// Examples: (true, false) gives PARTIALLY, (true, true) gives TRUE, and (false, false)
			// gives FALSE.
			setType(!foundTrue ? TYPE.FALSE : foundFalse ? TYPE.PARTIALLY : TYPE.TRUE);
		}

		public static Partial join(TYPE $type, Partial ... $partials) {
			Partial partial = join($partials);
			// Overrides whatever type the joined result had, including the first partial's own
			// type.
			partial.setType($type);
			return partial;
		}

		public static Partial join(Partial ... $partials) {
			Partial retVal = null;

			for (Partial partial : $partials) {
				// The first partial is reused, not copied. Its message grows with the others'
				// messages. Example: messages "a", "b", "c" leave the first with "a and b and c".
				if (retVal == null) { retVal = partial; }
				else { retVal.appendMessage(partial.getMessage()); }
			}

			// With no partials, a fresh UNKNOWN with an empty message is returned.
			return retVal == null ? TYPE.UNKNOWN.asPartial() : retVal;
		}
	}

	// like a partial that also carries a value
	public static class Maybe<V> {
		public static enum TYPE {
			TRUE,
			FALSE,
			MAYBE,
			UNKNOWN;

			public Maybe asMaybe() {
				return new Maybe(this);
			}
			public Maybe asMaybe(String $message) {
				return new Maybe(this, $message);
			}

			public boolean isAtLeastPartiallyValid() {
				return this == TRUE || this == MAYBE;
			}
		}

		private TYPE _type = TYPE.UNKNOWN;
		private String _message = "";
		private V _val;

		public Maybe() { }
		public Maybe(TYPE $type) { setType($type); }
		public Maybe(String $message) { setMessage($message); }
		public Maybe(TYPE $type, String $message) {
			setType($type);
			setMessage($message);
		}

		public final TYPE getType() { return _type; }
		public final void setType(TYPE $type) { _type = $type == null ? TYPE.UNKNOWN : $type; }

		public final V getVal() { return _val; }
		public final void setVal(V $val) { _val = $val; }

		public final String getMessage() { return _message; }
		public final void setMessage(String $message) { _message = $message == null ? "" : $message; }
		public final void appendMessage(String $message) {
			if (!Validate.isValid($message)) {
				return;
			}
			_message = Joiner.on(" and ").join(_message, $message);
		}

		/**
		 * Simplifies the process in the case you want to select one type if ANY results are true. The Maybe type is selected if both true and false are valid.
		 * @param $conditions
		 */
		public final void updateTypeFromConditions(boolean ... $conditions) {
			if (!Validate.isValid($conditions)) {
				return;
			}

			boolean foundTrue = false;
			boolean foundFalse = false;
			for (boolean condition : $conditions) {
				if (condition) {
					foundTrue = true;
				} else {
					foundFalse = true;
				}
			}

			// Same rule as Partial: all true gives TRUE, a mix gives MAYBE, and no true gives
			// FALSE.
			setType(!foundTrue ? TYPE.FALSE : foundFalse ? TYPE.MAYBE : TYPE.TRUE);
		}

		public static Maybe join(TYPE $type, Maybe ... $conditions) {
			Maybe partial = join($conditions);
			partial.setType($type);
			return partial;
		}

		public static Maybe join(Maybe ... $conditions) {
			Maybe retVal = null;

			for (Maybe partial : $conditions) {
				// As in Partial.join, the first Maybe is mutated and returned. Its value and type
				// are kept, and only the messages are merged.
				if (retVal == null) { retVal = partial; }
				else { retVal.appendMessage(partial.getMessage()); }
			}

			return retVal == null ? TYPE.UNKNOWN.asMaybe() : retVal;
		}
	}

	/**
	 * Instantiate a class that is similar to a simple version of an if-statement.  It might be useful in situations where you are checking many
	 * conditions and only want to keep a few.
	 *
	 * @param <V>
	 */
	public final static class IF<V> {
		private V _val;

		public static <T> IF<T> make(T $t) {
			return new IF<>($t);
		}

		public IF() {}
		public IF(V $v) { set($v); }

		/**
		 * Basically instance.get.
		 * @return
		 */
		public V get() { return _val; }

		/**
		 * Basically instance.set. Except this builds on itself.
		 * @return
		 */
		public IF set(V $v) {
			// Returns this so that calls can chain, as in make(a).or(b, c).
			_val = $v;
			return this;
		}

		/**
		 * Basically instance.hasValue
		 * @return
		 */
		public boolean isValid() { return Validate.isValid(_val); }

		/**
		 * Pass a few variable-like (imagine things like strings, ints, longs) objects to this. The first one that is
		 * valid is kept; if none is valid, the current value stays.
		 *
		 * @param $vals
		 * @return
		 */
		public IF or(V... $vals) {
			for (V val : $vals) {
				// The first valid value wins and later ones are ignored, even if valid.
				if (Validate.isValid(val)) {
					_val = val;
					break;
				}
			}
			return this;
		}

		/**
		 * Like or, behaves like an if statement for things like case-on-case statements. I.e. defalt if condition or condition or condition...
		 *
		 * @param $val
		 * @param $condition
		 * @param $conditions
		 * @return
		 */
		public IF or(V $val, boolean $condition, boolean... $conditions) {
			// The value is taken when $condition is true or when Validate.isValid accepts the
			// extra flag array.
			if ($condition || Validate.isValid($conditions)) {
				_val = $val;
			}
			return this;
		}
	}

	public final static class TwoTuple<T, R> {
		/**
		 * Fields are final but the referenced objects are not copied, so mutable contents can
		 * still change.
		 */
		private final T _t;
		private final R _r;

		/**
		 * For use with static imports. Chained constructors would otherwise need to look like this <Integer, String> instead of this <>
		 * @param $q
		 * @param $p
		 * @param <Q>
		 * @param <P>
		 * @return
		 */
		public static <Q, P> TwoTuple<Q, P> make(Q $q, P $p) { return new TwoTuple<Q, P>($q, $p); }
		public TwoTuple(T $t, R $r) {
			_t = $t;
			_r = $r;
		}

		public T first() { return _t; }
		public R second() { return _r; }
	}

	public final static class ThreeTuple<T, R, Q> {
		private final T _t;
		private final R _r;
		private final Q _q;

		/**
		 * For use with static imports. Chained constructors would otherwise need to look like this <Integer, String> instead of this <>
		 * @param $t
		 * @param $r
		 * @param $q
		 * @return
		 */
		public static <T, R, Q> ThreeTuple<T, R, Q> make(T $t, R $r, Q $q) { return new ThreeTuple<T, R, Q>($t, $r, $q); }
		public ThreeTuple(T $t, R $r, Q $q) {
			_t = $t;
			_r = $r;
			_q = $q;
		}

		public T first() { return _t; }
		public R second() { return _r; }
		public Q third() { return _q; }
	}

	public final static class FourTuple<T, R, Q, S> {
		private final T _t;
		private final R _r;
		private final Q _q;
		private final S _s;

		/**
		 * For use with static imports. Chained constructors would otherwise need to look like this <Integer, String> instead of this <>
		 * @param $t
		 * @param $r
		 * @param $q
		 * @param $s
		 * @return
		 */
		public static <T, R, Q, S> FourTuple<T, R, Q, S> make(T $t, R $r, Q $q, S $s) { return new FourTuple<T, R, Q, S>($t, $r, $q, $s); }
		public FourTuple(T $t, R $r, Q $q, S $s) {
			_t = $t;
			_r = $r;
			_q = $q;
			_s = $s;
		}

		public T first() { return _t; }
		public R second() { return _r; }
		public Q third() { return _q; }
		public S fourth() { return _s; }
	}
}
