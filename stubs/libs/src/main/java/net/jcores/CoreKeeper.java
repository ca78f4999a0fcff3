// Stand-in for jcores' CoreKeeper (not served here): only $(object), wrapping one value.
package net.jcores;

import net.jcores.cores.CoreObject;

public final class CoreKeeper {
	private CoreKeeper() {
	}

	public static <T> CoreObject<T> $(T object) {
		return new CoreObject<T>(object);
	}
}
