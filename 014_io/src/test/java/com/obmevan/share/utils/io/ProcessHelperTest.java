package com.obmevan.share.utils.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.obmevan.share.utils.interfaces.Callback;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessHelperTest {

    @TempDir
    Path _dir;

    @Test
    void runsACommandAndReadsItsOutput() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        List<Integer> exits = new CopyOnWriteArrayList<>();
        ProcessHelper helper = new ProcessHelper("sh")
            .args("-c", "echo $GREETING; pwd; echo oops >&2; exit 3")
            .env("GREETING", "hi")
            .directory(_dir.toFile())
            .onErrorLine((line, o) -> errors.add(line))
            .onDeath((process, o) -> exits.add(process.exitValue()));
        assertEquals("hi\n" + _dir.toRealPath(), helper.callUnchecked());
        assertEquals(List.of("oops"), errors);
        assertEquals(List.of(3), exits);

        assertEquals("x y", new ProcessHelper("echo").callUnchecked("x", "y"));

        File script = _dir.resolve("script").toFile();
        Files.writeString(script.toPath(), "#!/bin/sh -e\necho from script $1\n");
        assertEquals("from script a", new ProcessHelper(script).arg("a").callUnchecked(), "the #! line picks the interpreter");
    }

    @Test
    void givesThePidAndSignalsTheRunningProcess() throws Exception {
        ProcessHelper helper = new ProcessHelper("sleep").arg("30");
        CountDownLatch started = new CountDownLatch(1);
        List<Process> ended = new CopyOnWriteArrayList<>();
        Process[] process = new Process[1];
        helper.onStart((p, o) -> { process[0] = p; started.countDown(); }).onDeath((p, o) -> ended.add(p));
        Thread runner = new Thread(helper);
        runner.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        assertTrue(helper.pid() > 0);
        assertEquals(process[0].pid(), helper.pid());
        helper.signal("TERM");
        runner.join(5000);
        assertFalse(runner.isAlive(), "TERM ended the sleep");
        assertEquals(143, ended.get(0).exitValue());
        assertEquals(-1, ProcessHelper.getPIDOfProcess(null));
    }

    @Test
    void aMissingCommandFails() {
        ProcessHelper missing = new ProcessHelper("no-such-command-here");
        assertThrows(IOException.class, missing::call, "call unwraps the start failure");
        assertThrows(ProcessHelper.WrappedException.class, missing::callUnchecked);
        assertThrows(RuntimeException.class, () -> new ProcessHelper(new File(_dir.toFile(), "absent")));
    }
}
