/*
 * Extends File so that paths can be built from parts, and adds read, write, type and run helpers
 * on top of it. Constructors and getChild join parts with the platform separator. Read and write
 * methods turn checked IOExceptions into unchecked IllegalStateExceptions, and reads check that
 * the file exists first. run reads the file's first line to choose between evaluating the file in
 * a javax.script engine and launching it as a process through ProcessHelper.
 */
package com.obmevan.cattura_commons.vos.wrappers;

import com.obmevan.share.utils.io.ProcessHelper;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import jodd.io.FileNameUtil;
import jodd.io.FileUtil;
import jodd.util.MimeTypes;
import jodd.util.ObjectUtil;

public class FileWrapper extends File {

    /**
     * Null parts are dropped, so joining "a", null, "b" on a Unix system gives "a/b".
     */
    private final static Joiner JOINER = Joiner.on(File.separator)
            .skipNulls();

    /**
     * The absolute path is taken here, so a relative File is resolved against the working
     * directory at construction time.
     */
    public FileWrapper(final File file) {
        this(file.getAbsolutePath());
    }

    public FileWrapper(final File file, final String name) {
        this(file.getAbsolutePath(), name);
    }

    public FileWrapper(final String... pathParts) {
        super(JOINER.join(pathParts));
    }

    /**
     * The child path is this file's absolute path plus the joined parts, so "/tmp" with "x", "y"
     * becomes "/tmp/x/y".
     */
    public FileWrapper getChild(final String... path) {
        return new FileWrapper(getAbsolutePath() + File.separator + JOINER.join(path));
    }

    /**
     * The existence check comes first so that a missing file fails with a FileNotFoundException
     * naming the absolute path, wrapped like any other IOException.
     */
    public String read() {
        if (exists()) {
            try {
                return FileUtil.readString(this);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            throw new IllegalStateException(new FileNotFoundException(getAbsolutePath()));
        }
    }

    public String[] readLines() {
        if (exists()) {
            try {
                return FileUtil.readLines(this);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            throw new IllegalStateException(new FileNotFoundException(getAbsolutePath()));
        }
    }

    /**
     * Follows the same existence check and exception wrapping as read.
     */
    public byte[] readBytes() {
        if (exists()) {
            try {
                return FileUtil.readBytes(this);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            throw new IllegalStateException(new FileNotFoundException(getAbsolutePath()));
        }
    }

    /**
     * There is no existence check, and write failures are rethrown as IllegalStateException.
     */
    public void write(final String contents) {
        try {
            FileUtil.writeString(this, contents);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void write(final byte[] contents) {
        try {
            FileUtil.writeBytes(this, contents);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void write(final InputStream contents) {
        try {
            FileUtil.writeStream(this, contents);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Uses Java object serialization. A String or byte[] argument still goes to the more specific
     * overloads above, even though both are Serializable.
     */
    public void write(final Serializable contents) {
        try {
            ObjectUtil.writeObject(this, contents);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String extension() {
        return FileNameUtil.getExtension(this.getName());
    }

    /**
     * The MIME type comes from the file name's extension alone, not from the file's contents.
     */
    public String type() {
        return MimeTypes.getMimeType(FileNameUtil.getExtension(this.getName()));
    }

    @Deprecated
    public String run() {
        return this.run(new String[]{});
    }

    /**
     * A first line such as "#!engine:js" selects the script engine named after the first colon,
     * here "js". Any other first line runs the file as a process with args. Every exception,
     * including an unknown engine, is rethrown wrapped in a RuntimeException.
     */
    @Deprecated
    public String run(final String... args) {
        try {
            final String hashbang = this.getHashBangLine();
            if (hashbang != null && hashbang.startsWith("engine:")) {
                return this.runWithScriptEngine(hashbang.substring(hashbang.indexOf(":") + 1), args);
            } else {
                return new ProcessHelper(this)
                        .args(args)
                        .call();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads only the first line and strips any one of three prefixes, trimming the rest. For
     * example, "//#! engine:js " gives "engine:js". It returns null for an empty file or an
     * unrecognised first line.
     */
    private String getHashBangLine() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(this));
            final String prelude = in.readLine();

            for (final String bang : Arrays.asList("#!", "//#!", "\'#!")) {
                if (prelude != null && prelude.startsWith(bang)) {
                    return prelude.substring(bang.length()).trim();
                }
            }

            return null;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // The reader is closed in finally, so the file handle is released whether or not a
            // prefix matched.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * The whole file is evaluated, first line included, so the hashbang line must be legal in the
     * engine's language, for example as a comment. Scripts get a StringWriter as "out", System.err
     * as "err" and the arguments as the List "args".
     */
    private String runWithScriptEngine(final String engineName, final String... args) {
        try {
            final ScriptEngineManager manager = new ScriptEngineManager();
            final ScriptEngine engine = manager.getEngineByName(engineName);
            if (engine == null) {
                throw new IllegalArgumentException("No such script engine: " + engineName);
            }

            final Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

            final StringWriter out = new StringWriter();
            bindings.put("out", out);
            bindings.put("err", System.err);
            bindings.put("args", Arrays.asList(args));

            final FileReader reader = new FileReader(this);
            try {
                engine.eval(reader, bindings);
            } finally {
                reader.close();
            }

            // Only text the script wrote to the "out" binding is returned. Output sent elsewhere
            // is not captured.
            return out.toString();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } catch (ScriptException ex) {
            throw new RuntimeException(ex);
        }
    }
}
