// Stand-in for jcores' CoreObject (not served here): one wrapped value with get(default).
package net.jcores.cores;

public class CoreObject<T> {
	private final T _object;

	public CoreObject(T object) {
		_object = object;
	}

	public T get(T dflt) {
		return _object != null ? _object : dflt;
	}
}
