package com.obmevan.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.BlackMagicTester;
import com.xuggle.xuggler.Xuggler;

import java.util.Arrays;

public class Main {

	public static void main(String... args) throws Exception {
		Xuggler.load();

		// With "t" as the first argument the tester runs on the remaining arguments; otherwise the daemon runs.

		if (args.length > 0 && args[0].equals("t")) {
			// For "t a b" the tester gets [a, b]; otherwise the daemon receives all arguments
			// unchanged.
			BlackMagicTester.main(Arrays.asList(args).subList(1, args.length).toArray(new String[0]));
		} else
			BlackmagicDaemon.main(args);
	}
}
