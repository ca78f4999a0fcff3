package com.obmevan.share.utils.data_structures;

import com.obmevan.share.utils.validate.Validate;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Similar to Modify Once but instead of relying on modification once, relies on optional conditions.
 *
 * @param <T>
 */
public class ModifyIf<T> {
	private T _t;
	/**
	 * With no conditions, set() always succeeds.
	 */
	private EnumSet<CONDITION> _conditions = EnumSet.noneOf(CONDITION.class);

	public ModifyIf() { }
	public ModifyIf(T $t) { _t = $t; }
	public ModifyIf(T $t, CONDITION ... $conditions) {
		EnumSet<CONDITION> conditions = EnumSet.noneOf(CONDITION.class);
		conditions.addAll(Arrays.asList($conditions));
		_t = $t;
		setConditions(conditions);
	}
	public ModifyIf(T $t, EnumSet<CONDITION> $conditions) { _t = $t; setConditions($conditions); }

	public final EnumSet<CONDITION> getConditions() { return _conditions; }
	public final EnumSet<CONDITION> setConditions(EnumSet<CONDITION> $conditions) {
		// Stores the caller's set itself, not a copy, so later changes to that set change what
		// willSet() allows. Null means no conditions.
		_conditions = $conditions == null ? EnumSet.noneOf(CONDITION.class) : $conditions;
		return _conditions;
	}

	public final synchronized T get() { return _t; }
	public final synchronized boolean set(T $t) {
		if (!willSet($t)) { return false; } // test if we are allowed to set
		_t = $t;
		return true;
	}

	public final synchronized boolean setUsingOverride(T $t, boolean... $conditions) {
		// only override when the conditions are valid
		if (!Validate.isValid($conditions)) { return false; }
		_t = $t;
		return true;
	}

	public final synchronized boolean forceSet(T $t) {
		_t = $t;
		return true;
	}

	public final boolean isValid() {
		return com.obmevan.share.utils.validate.Validate.isValid(_t);
	}

	public static enum CONDITION {
		/** Fails if new item is same object as we currently have */
		DIFFERENT,
		/** Fails if new item is null */
		NOT_NULL
	}

	private boolean isDifferent(T $t) {
		// Reference comparison: an equal but distinct object counts as different.
		return _t != $t;
	}

	private boolean isNotNull(T $t) {
		return $t != null;
	}

	/**
	 * Returns whether or not the given item would classify to set based on current conditions.
	 * @param $t
	 * @return
	 */
	public final synchronized boolean willSet(T $t) {
		for (CONDITION condition : _conditions) {
			if (condition == CONDITION.DIFFERENT && !isDifferent($t)) { return false; }
			if (condition == CONDITION.NOT_NULL && !isNotNull($t)) { return false; }
		}

		return true;
	}
}
