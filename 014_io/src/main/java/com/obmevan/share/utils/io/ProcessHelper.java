/*
 * Configures and launches an external command, passing its output to callbacks one line at a time.
 * The builder methods change this instance and return it. run() puts the interpreter, the command
 * and the arguments in order, gives the child exactly the stored environment, starts it and fires
 * the start callbacks. It then pumps stdout and stderr on two threads through readFrom, waits for
 * the exit and for both streams to end, and fires the death callbacks. Every callback set is
 * cleared after each run, so callbacks apply to one run only. The run, call and callUnchecked
 * overloads that take arguments work on a clone, so the template keeps its own arguments, and
 * call/callUnchecked collect stdout into one trimmed string.
 */
package com.obmevan.share.utils.io;

import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.reflection.ReflectionUtilities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jodd.io.FileNameUtil;

public class ProcessHelper implements Cloneable, Runnable, Callable<String> {
    /**
     * Held by run and callUnchecked so an instance drives one process at a time. callUnchecked's
     * nested run takes it again, which Java monitors allow.
     */
    private final Object LOCK = new Object();
    private String _command;
    /**
     * Tokens placed before the command, such as ["java", "-jar"] or the words of a shebang line.
     * Null runs the command directly.
     */
    private List<String> _interpreter;
    private List<String> _args = Lists.newArrayList();
    private Process _process;
    private File _directory;
    private Callback.Set<Process> _startCallbacks = new Callback.Set<Process>();
    private Callback.Set<Process> _deathCallbacks = new Callback.Set<Process>();
    private Callback.Set<String> _inputCallbacks = new Callback.Set<String>();
    private Callback.Set<String> _errorCallbacks = new Callback.Set<String>();
    /**
     * Starts as a copy of this JVM's environment in a map that keeps insertion order.
     */
    private Map<String, String> _environment = Maps.newLinkedHashMap(System.getenv());

    public ProcessHelper(String command) {
        _command = command;
    }

    /**
     * Fails with a RuntimeException wrapping FileNotFoundException when the file is missing, and
     * otherwise picks an interpreter from the file's extension or first line.
     */
    public ProcessHelper(File command) {
        determineCommandForFile(command);
    }

    public ProcessHelper args(String... args) {
        // Replaces the whole argument list, whereas arg appends one argument.
        _args = Lists.newArrayList(args);
        return this;
    }

    public ProcessHelper arg(String arg) {
        _args.add(arg);
        return this;
    }

    public ProcessHelper env(String key, String value) {
        _environment.put(key, value);
        return this;
    }

    public ProcessHelper env(Map<String, String> env) {
        // Replaces the environment instead of merging into it, so the child sees only the given
        // map.
        _environment.clear();
        _environment.putAll(env);
        return this;
    }

    public ProcessHelper onStart(Callback<Process> callback) {
        _startCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onDeath(Callback<Process> callback) {
        _deathCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onInputLine(Callback<String> callback) {
        _inputCallbacks.add(callback);
        return this;
    }

    public ProcessHelper onErrorLine(Callback<String> callback) {
        _errorCallbacks.add(callback);
        return this;
    }

    public ProcessHelper signal(String signal) {
        // Does nothing before the first start, because sendSignalToProcess returns on a null
        // process.
        sendSignalToProcess(signal, _process);
        return this;
    }

    public ProcessHelper directory(File directory) {
        _directory = directory;
        return this;
    }

    public ProcessHelper destroy() {
        if (_process != null) {
            _process.destroy();
        }
        return this;
    }

    public String command() {
        return _command;
    }

    public List<String> interpreter() {
        return _interpreter == null ? ImmutableList.<String>of() : ImmutableList.copyOf(_interpreter);
    }

    public List<String> args() {
        return ImmutableList.copyOf(_args);
    }

    public Map<String, String> env() {
        // Returns the live map, so edits through it change later runs.
        return _environment;
    }

    public Process process() {
        return _process;
    }

    public File directory() {
        return _directory;
    }

    public int pid() {
        // -1 until a process has been started.
        return getPIDOfProcess(_process);
    }

    /**
     * The clone gets its own argument list, environment and death, input and error callback sets.
     * It starts with no start callbacks and no process, and it shares the interpreter list.
     */
    public ProcessHelper clone() {
        ProcessHelper clone = new ProcessHelper(_command);
        clone._interpreter = _interpreter;
        clone._args = Lists.newArrayList(_args);
        clone._environment = Maps.newLinkedHashMap(_environment);
        clone._deathCallbacks = new Callback.Set<Process>(_deathCallbacks);
        clone._inputCallbacks = new Callback.Set<String>(_inputCallbacks);
        clone._errorCallbacks = new Callback.Set<String>(_errorCallbacks);
        clone._directory = _directory;
        return clone;
    }

    /**
     * Appends to the copied arguments, so a template with ["-l"] called as clone("/tmp") runs with
     * ["-l", "/tmp"].
     */
    public ProcessHelper clone(String... args) {
        ProcessHelper clone = clone();

        for (String arg : args) clone.arg(arg);

        return clone;
    }

    public void run(String... args) {
        // The clone runs the process, so this instance's process() and callbacks stay unchanged.
        clone(args).run();
    }

    public String call(String... args) throws Exception {
        return clone(args).call();
    }

    public String callUnchecked(String... args) {
        return clone(args).callUnchecked();
    }

    public void run() {
        synchronized (LOCK) {
            try {
                ImmutableList.Builder<String> command = ImmutableList.builder();

                if (_interpreter != null) {
                    command.addAll(_interpreter);
                }

                command.add(_command);
                command.addAll(_args);

                ProcessBuilder processBuilder = new ProcessBuilder(command.build());

                // With no listener registered, stdout lines are echoed to System.out; stderr below
                // is echoed to System.err in the same way.
                if (_inputCallbacks.isEmpty()) {
                    _inputCallbacks.add(new Callback<String>() {
                        public void on(String line, Object... options) {
                            System.out.println(line);
                        }
                    });
                }

                if (_errorCallbacks.isEmpty()) {
                    _errorCallbacks.add(new Callback<String>() {
                        public void on(String line, Object... options) {
                            System.err.println(line);
                        }
                    });
                }

                if (_directory != null) {
                    processBuilder.directory(_directory);
                }

                // The builder starts with an inherited environment, so clearing it first makes the
                // child's environment exactly _environment.
                processBuilder.environment().clear();
                processBuilder.environment().putAll(_environment);
                _process = processBuilder.start();
                // Fires right after start and before any output is read.
                _startCallbacks.on(_process);

                ListenableFuture<Boolean> inputEof;

                // Both pipes are drained on their own threads, so a child that writes a lot cannot
                // block on a full pipe while waitFor waits.
                if (!_inputCallbacks.isEmpty()) {
                    inputEof = readInput();
                } else {
                    inputEof = SettableFuture.create();
                    ((SettableFuture) inputEof).set(true);
                }

                ListenableFuture<Boolean> errorEof;

                if (!_errorCallbacks.isEmpty()) {
                    errorEof = readError();
                } else {
                    errorEof = SettableFuture.create();
                    ((SettableFuture) errorEof).set(true);
                }

                // Waits for the exit and then for both readers to reach end of stream, so every
                // output line has been delivered before the death callbacks run.
                _process.waitFor();

                try {
                    inputEof.get();
                    errorEof.get();
                } catch (Exception propagate) {
                    // Failures from the reader futures come out wrapped as the unchecked
                    // WrappedException.
                    throw new WrappedException(propagate);
                }

                _deathCallbacks.on(_process);
            } catch (Exception propagate) {
                throw new WrappedException(propagate);
            } finally {
                // Runs on success and on failure, which also drops the default echo listeners
                // added above, so the next run starts with no callbacks.
                _deathCallbacks.clear();
                _errorCallbacks.clear();
                _inputCallbacks.clear();
                _startCallbacks.clear();
            }
        }
    }

    public String call() throws Exception {
        try {
            return callUnchecked();
        } catch (WrappedException unwrap) {
            // A cause that is an Exception is rethrown as itself; any other cause, such as an
            // Error, leaves the wrapper to be thrown.
            throw unwrap.getCause() instanceof Exception ? (Exception) unwrap.getCause() : unwrap;
        }
    }

    public String callUnchecked() {
        synchronized (LOCK) {
            // Lines are joined with "\n" and the result is trimmed, so output "a\nb\n" returns
            // "a\nb". Registering this reader also means run adds no System.out echo.
            final StringBuilder input = new StringBuilder();
            Callback<String> inputReader = new Callback<String>() {
                public void on(String line, Object... options) {
                    input.append(line).append("\n");
                }
            };
            onInputLine(inputReader);
            run();
            _inputCallbacks.remove(inputReader);
            return input.toString().trim();
        }
    }

    private ListenableFuture<Boolean> readInput() {
        return readFrom(_process.getInputStream(), _inputCallbacks, _command);
    }

    private ListenableFuture<Boolean> readError() {
        return readFrom(_process.getErrorStream(), _errorCallbacks, _command);
    }

    /**
     * A .jar file runs under "java -jar". Otherwise a first line starting with "#!", "//#!" or
     * "'#!" supplies the interpreter, so "#!/usr/bin/env python -u" gives ["/usr/bin/env",
     * "python", "-u"]. An empty file or an unmatched line leaves the interpreter null.
     */
    private void determineCommandForFile(File file) {
        if (!file.exists()) {
            throw new RuntimeException(new FileNotFoundException(file.getAbsolutePath()));
        } else {
            _command = file.getAbsolutePath();
        }

        if (FileNameUtil.getExtension(file.getAbsolutePath()).equalsIgnoreCase("jar")) {
            _interpreter = Arrays.asList("java", "-jar");
        } else {
            BufferedReader in = null;

            try {
                in = new BufferedReader(new FileReader(file));
                String prelude = in.readLine();

                for (String bang : Arrays.asList("#!", "//#!", "'#!")) {
                    if (prelude != null && prelude.startsWith(bang)) {
                        _interpreter = smartStringSplit(prelude.substring(bang.length()).trim());
                        break;
                    }
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * Splits on characters 0 to 32 and treats printable ASCII and Latin-1 characters 160 to 255 as
     * word characters. Single- or double-quoted runs become one token without their quotes, so "sh
     * -c 'a b'" gives ["sh", "-c", "a b"].
     */
    private List<String> smartStringSplit(String string) {
        try {
            StreamTokenizer tokenizer = new java.io.StreamTokenizer(new StringReader(string));
            tokenizer.resetSyntax();
            tokenizer.whitespaceChars(0, ' ');
            tokenizer.wordChars('!', '~');
            tokenizer.wordChars(160, 255);
            tokenizer.quoteChar('"');
            tokenizer.quoteChar('\'');
            List<String> strings = Lists.newArrayList();

            while (tokenizer.nextToken() != java.io.StreamTokenizer.TT_EOF) {
                strings.add(tokenizer.sval);
            }

            return ImmutableList.copyOf(strings);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void sendSignalToProcessID(final String signal, final int pid) {
        // On Mac or Unix this runs "kill -<signal> <pid>" synchronously, so "TERM" and 42 give
        // "kill -TERM 42". The output of kill goes to the default echo listeners.
        if (OSSystemState.isMac() || OSSystemState.isUnix()) {
            ProcessHelper kill = new ProcessHelper("kill");
            kill.run('-' + signal, String.valueOf(pid));
        } else if (OSSystemState.isWindows()) {
            // @todo Windows code - taskkill.exe with pid /f /t or something...
        }
    }

    public static void sendSignalToProcess(final String signal, final Process process) {
        if (process == null) {
            return;
        }

        sendSignalToProcessID(signal, getPIDOfProcess(process));
    }

    public static int getPIDOfProcess(Process process) {
        if (process == null) {
            return -1;
        }

        // Process.pid() returns a long, which is cast to int here.
        return (int) process.pid();
    }

    /**
     * Reads on a new thread named after the command and calls the callbacks on that thread. The
     * returned future becomes true when the stream ends or a read fails.
     */
    public static ListenableFuture<Boolean> readFrom(final InputStream inputStream, final Callback.Set<String> callbacks, final String command) {
        final SettableFuture<Boolean> eof = SettableFuture.create();

        new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        callbacks.on(line);
                    }
                } catch (IOException eh) {
                    // a read error ends the stream like EOF
                } finally {
                    eof.set(true);
                }
            }
        }, "Reader for " + command).start();
        return eof;
    }

    /**
     * An unchecked carrier that lets run() report checked failures while still implementing
     * Runnable.
     */
    public static final class WrappedException extends RuntimeException {
        public WrappedException(Throwable cause) {
            super(cause);
        }
    }
}
