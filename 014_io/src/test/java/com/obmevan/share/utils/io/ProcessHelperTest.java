/*
 * Runs real commands through ProcessHelper.
 */
package com.obmevan.share.utils.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProcessHelperTest {

    @Test
    void runsACommandAndReadsItsOutputWhateverItsExit() {
        // sh -c makes "a" the script's $0, so stdout is "hi a"; the stderr line and exit code 3
        // must not change the result.
        assertEquals("hi a", new ProcessHelper("sh").arg("-c").arg("echo hi $0; echo oops >&2; exit 3").arg("a").callUnchecked());
    }

    @Test
    void aMissingCommandFails() {
        assertThrows(ProcessHelper.WrappedException.class, () -> new ProcessHelper("no-such-command-here").arg("x").callUnchecked());
    }
}
