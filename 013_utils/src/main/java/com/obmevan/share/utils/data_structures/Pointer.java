package com.obmevan.share.utils.data_structures;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A type that can produce something
 * @param <TYPE> The Key
 * @param <POINTER> The Value
 */
@Deprecated
public interface Pointer<TYPE extends Enum<TYPE>, POINTER> {
	public POINTER update(TYPE $key); // set and return the pointer to
	public POINTER register(TYPE $key, POINTER $value); // Associates a key with something
	public POINTER unregister(TYPE $key);
	public void clear(); // removes all

	public TYPE getType(); // returns the currently active type
	public POINTER getPointer(); // returns the currently active thing
	public Set<TYPE> getTypes(); // get a list of registered types
	public List<POINTER> getPointers(); // get a list of registered things

	final static class Option<TYPE extends Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
		/**
		 * Option ignores every mutation and returns null or these per-instance empty collections.
		 */
		private final HashSet<TYPE> EMPTY_TYPE_LIST = Sets.newHashSet();
		private final ArrayList<POINTER> EMPTY_POINTER_LIST = Lists.newArrayList();

		public Option () { }

		public POINTER update(TYPE $key) {
			return null;
		}
		public POINTER register(TYPE $key, POINTER $value) {
			return null;
		}
		public POINTER unregister(TYPE $key) {
			return null;
		}
		public void clear() { }
		public TYPE getType() {
			return null;
		}
		public POINTER getPointer() {
			return null;
		}
		public Set<TYPE> getTypes() {
			return EMPTY_TYPE_LIST;
		}
		public List<POINTER> getPointers() {
			return EMPTY_POINTER_LIST;
		}
	}

	public final static class Default<TYPE extends Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
		private HashMap<TYPE, POINTER> _pointers = Maps.newHashMap();
		private TYPE _currentType;
		private POINTER _currentPointer;

		public Default() { }
		public Default(TYPE $key, POINTER $value) {
			register($key, $value);
			update($key);
		}

		public final POINTER update(TYPE $key) {
			// An unregistered key or the already active key leaves the selection unchanged.
			// Re-registering the active key with a new value therefore leaves getPointer()
			// returning the old value until another key is selected first.
			if (_currentType == $key || !_pointers.containsKey($key)) {
				return _currentPointer;
			}

			_currentType = $key;
			_currentPointer = _pointers.get($key);
			return _currentPointer;
		}

		public final POINTER register(TYPE $key, POINTER $value) {
			_pointers.put($key, $value);
			// assume user eventually wants to update and point to one of these
			if (_pointers.size() == 1) {
				update($key);
			}
			return $value;
		}

		public final POINTER unregister(TYPE $key) {
			// Does not clear the selection, so getType() and getPointer() may still report a
			// removed key.
			return _pointers.remove($key);
		}

		public final void clear() {
			_pointers.clear();
			_currentType = null;
			_currentPointer = null;
		}

		public final TYPE getType() {
			return _currentType;
		}
		public final POINTER getPointer() {
			return _currentPointer;
		}
		public final Set<TYPE> getTypes() {
			// Returns the map's live key view, so later register and unregister calls show through
			// it.
			return _pointers.keySet();
		}
		public final List<POINTER> getPointers() {
			// Returns a copy, so changes to the list do not affect the map.
			return Lists.newArrayList(_pointers.values());
		}
	}

	/**
	 * Used when you use the pointer on something like a model. However, you want to be able to update the entire pointer itself.
	 */
	public static class Delegate<TYPE extends Enum<TYPE>, POINTER> implements Pointer<TYPE, POINTER> {
		/**
		 * Starts as an Option, so calls made before update() with a real pointer do nothing and
		 * return null or empty.
		 */
		private Pointer<TYPE, POINTER> _delegate = new Pointer.Option<>();

		public Delegate() { }
		public Delegate(Pointer<TYPE, POINTER> $pointer) {
			update($pointer);
		}
		public Delegate(Pointer<TYPE, POINTER> $pointer, TYPE $key, POINTER $value) {
			this($pointer);
			register($key, $value);
		}

		public final void update(Pointer<TYPE, POINTER> $pointer) {
			// compare, same? ignore
			if ($pointer == null || _delegate.equals($pointer)) {
				return;
			}

			_delegate = $pointer;
		}

		public final POINTER update(TYPE $key) {
			return _delegate.update($key);
		}
		public final POINTER register(TYPE $key, POINTER $value) {
			return _delegate.register($key, $value);
		}
		public final POINTER unregister(TYPE $key) {
			return _delegate.unregister($key);
		}
		@Override
		public final void clear() {
			_delegate.clear();
		}
		@Override
		public TYPE getType() {
			return _delegate.getType();
		}
		@Override
		public POINTER getPointer() {
			return _delegate.getPointer();
		}
		@Override
		public final Set<TYPE> getTypes() {
			return _delegate.getTypes();
		}
		@Override
		public final List<POINTER> getPointers() {
			return _delegate.getPointers();
		}
	}
}
