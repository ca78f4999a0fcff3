/*
 * Defines the contract for pipeline processors and the factories that build them, plus the shared
 * value types they report through. Each processor exposes a STATE (current activity) and a STATUS
 * (outcome so far); both hold observer sets that fire only when a setter actually changes
 * something. Processor.Option and Factory.Option are inert fallbacks: the factory's make parses a
 * JSON config into a plugin ID and TYPE and returns an Option processor. Processor.Default and
 * Factory.Default route unset values and unoverridden calls to those fallbacks. A host calls
 * onLoad on a factory, make to build processors, then onRegister and onError on each processor.
 */
package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.data_structures.ModifyIf;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import static net.jcores.CoreKeeper.$;

import net.xeoh.plugins.base.Plugin;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This interface defines the processor; a computing element in the pipeline.
 *
 * - Status is how things have previously gone; Success, Issues, Errors.
 * - State is the current activity of the processor; Idle, Working.
 */
public interface Processor<K, V> {

  /**
   * Implicitly public static final as an interface field, so one shared logger serves every
   * implementation, including Factory.Default.onLoad.
   */
  public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Processor.class.getName());
  /**
   * Separators on both sides let it be appended directly to a directory path, e.g. "/lib/" on
   * Unix.
   */
  public static final String RELATIVE_PATH_LIB_DIR = File.separator + "lib" + File.separator;

  public String getPluginID();

  public TYPE getType();

  public STATE getState();

  public STATUS getStatus();

  public StringMimeType getOutput(Element.TYPE type);

  public long getFinishTimeout();

  public void onRegister(File logDirectoryPath, Clock systemClock, Collection<Processor> parents);

  public ERROR_ACTION onError(Throwable error);

  /**
   * Keys that Factory.Option.make reads out of a parsed JSON config.
   */
  public static final class RESERVED_KEY {

    /**
     * STRING
     */
    public static final String PLUGIN_ID = "pluginID";
    /**
     * STRING
     */
    public static final String TYPE = "type";

    public static final String OPTIONS = "options";

    public static final String OPTION = "Option";
  }

  public static class Events {

    public static final String SETUP = "setup";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String PAUSE = "pause";
    public static final String RESUME = "resume";

    public static final String REGISTER = "register";

    public static final String STATE = "state";
    public static final String STATUS = "status";

    private Events() {
    }
  }

  /**
   * OPTION doubles as the placeholder type for the Option fallbacks and for unrecognised names, so
   * it is the one constant treated as invalid.
   */
  public static enum TYPE {

    READ,
    ADAPT,
    WRITE,
    METADATA,
    INTEGRATION,
    OPTION;

    public boolean isValid() {
      return isValid(this);
    }

    public static boolean isValid(TYPE type) {
      // Null is rejected too, so the static form can be called on values that came from unchecked
      // input.
      return type != null && type != OPTION;
    }

    /**
     * Case-insensitive lookup by constant name that never returns null; for example "write" gives
     * WRITE, while "foo" gives OPTION.
     */
    public static TYPE match(String name) {

      // Names that Validate.isValid rejects short-circuit to OPTION before the loop is reached.
      if (!Validate.isValid(name)) {
        return OPTION;
      }

      for (TYPE type : values()) {
        if (type.toString().equalsIgnoreCase(name)) {
          return type;
        }
      }
      return OPTION;
    }
  }

  public static enum ERROR_ACTION {

    CONTINUE,
    STOP
  }

  /**
   * Current activity of a processor; observers are notified on every change.
   */
  public static final class STATE {

    public static enum TYPE {

      NEW,
      STARTING,
      RUNNING,
      PAUSED,
      STOPPING,
      UNLOCKED,
      TERMINATED;

      public STATE asState() {
        return new STATE(this);
      }
    }

    /**
     * Volatile so readers on other threads see the latest values without locking; setters perform
     * no locking around the check-then-write, though.
     */
    private volatile TYPE _type;
    private volatile String _message;
    private volatile double _progress;

    /**
     * Copies made with the copy constructor start with an empty observer set, so callbacks never
     * carry over to the copy.
     */
    private Callback.Set<STATE> _observers = new Callback.Set<STATE>();

    public STATE(TYPE type) {
      this._type = type;
    }

    public STATE(STATE state) {
      this._type = state._type;
      this._message = state._message;
      this._progress = state._progress;
    }

    /**
     * UNLOCKED and TERMINATED are the last two constants, so this gives the same answer as
     * isAtLevel(UNLOCKED).
     */
    public boolean isUnlocked() {
      return _type == TYPE.UNLOCKED || _type == TYPE.TERMINATED;
    }

    /**
     * Relies on declaration order: RUNNING (ordinal 2) is at level STARTING (1), but PAUSED (3) is
     * not at level STOPPING (4); a null level always answers false.
     */
    public boolean isAtLevel(TYPE type) {

      return type == null ? false : _type.ordinal() >= type.ordinal();
    }

    /**
     * Reads the type once through getType, so every comparison sees the same value even if another
     * thread changes it mid-loop.
     */
    public boolean isAny(TYPE... types) {
      TYPE myType = getType();
      for (TYPE type : types) {
        if (myType == type) {
          return true;
        }
      }
      return false;
    }

    public void observe(Callback<STATE> callback) {
      _observers.add(callback);
    }

    public TYPE getType() {
      return _type;
    }

    /**
     * Null and unchanged types are ignored and return false; only a real change notifies
     * observers, passing this STATE itself.
     */
    public boolean setType(TYPE type) {

      if (type != null && _type != type) {
        _type = type;

        _observers.on(this);

        return true;
      }

      return false;
    }

    public String getMessage() {
      return _message;
    }

    public boolean setMessage(String message) {

      // Objects.equal treats two nulls as equal, so clearing an already empty message causes no
      // notification.
      if (Objects.equal(_message, message)) {
        return false;
      }

      _message = message;

      _observers.on(this);

      return true;
    }

    public double getProgress() {
      return _progress;
    }

    public boolean setProgress(double progress) {

      // Exact double comparison: any difference, however small, counts as a change and notifies
      // observers.
      if (progress == _progress) {
        return false;
      }

      _progress = progress;

      _observers.on(this);

      return true;
    }

    @Override
    public int hashCode() {
      // The hash combines type, message and progress, and equals below compares only these hashes.
      return new HashCodeBuilder(7, 33).
          append(_type).
          append(_message).
          append(_progress).
          toHashCode();
    }

    @Override
    public boolean equals(Object otherObject) {
      // Two STATE objects count as equal whenever their hash codes match; observers play no part
      // in the comparison.
      return otherObject == null ? false : otherObject == this ? true : otherObject instanceof STATE ? this.hashCode() == otherObject.hashCode() : false;
    }

    @Override
    public String toString() {
      // Progress is read as a fraction, so 0.256 prints as 25%, truncated by the int cast.
      return String.format("[STATE=%s message=%s progress=%d%%]",
          _type,
          _message,
          (int) (100 * _progress));
    }
  }

  /**
   * Final status; can be:
   * - Undetermined; it's not finished yet (may keep exception if there is
   * any)
   * - Succeeded; everything worked
   * - Partial success; not all everything worked, some failed
   * - Failed; nothing was successful, everything failed
   */
  public static final class STATUS {

    public static enum TYPE {

      UNDETERMINED,
      SUCCEEDED,
      PARTIALLY_SUCCEEDED,
      FAILED;

      public STATUS asStatus() {
        return new STATUS(this);
      }

      public STATUS asStatus(Throwable error) {
        return new STATUS(this, error);
      }
    }

    /**
     * Sentinel stored instead of null; hasException tests against it by identity, so only this
     * exact instance means that no error is present.
     */
    public static final Throwable OPTIONAL_ERROR = new Throwable("Optional Exception");

    private Throwable _error = OPTIONAL_ERROR;

    /**
     * The type sits in a ModifyIf wrapper built with the DIFFERENT and NOT_NULL conditions; its
     * set result decides whether setType and update report a change and notify observers.
     */
    private ModifyIf<TYPE> _type = new ModifyIf<TYPE>(null, ModifyIf.CONDITION.DIFFERENT, ModifyIf.CONDITION.NOT_NULL);

    private Callback.Set<STATUS> _observers = new Callback.Set<STATUS>();

    public STATUS(TYPE type) {
      innerSetType(type);
    }

    public STATUS(TYPE type, Throwable error) {
      innerSetType(type);
      innerSetException(error);
    }

    /**
     * Copies the type and error but not the observers, so the copy starts with none.
     */
    public STATUS(STATUS status) {
      this(status.getType(), status._error);
    }

    /**
     * Applies both values first and then notifies at most once, so an update that changes the type
     * and sets an error produces a single callback.
     */
    public void update(TYPE type, Throwable error) {
      boolean typeChanged = innerSetType(type);
      boolean errorSet = innerSetException(error);
      if (typeChanged || errorSet) {
        _observers.on(this);
      }
    }

    public void observe(Callback<STATUS> callback) {
      _observers.add(callback);
    }

    public Throwable getException() {
      return _error;
    }

    /**
     * The result comes from innerSetException, which reports whether an error is now held rather
     * than whether it changed; passing the same error again still returns true and notifies again.
     */
    public boolean setException(Throwable error) {
      boolean setException = innerSetException(error);
      if (setException) {
        _observers.on(this);
      }
      return setException;
    }

    public boolean hasException() {
      return _error != OPTIONAL_ERROR;
    }

    public TYPE getType() {
      return (TYPE) _type.get();
    }

    public boolean setType(TYPE type) {

      boolean setType = innerSetType(type);
      if (setType) {
        _observers.on(this);
      }
      return setType;
    }

    @Override
    public int hashCode() {
      // The hash uses the ModifyIf wrapper's own hashCode, then folds in the error's hash only
      // when a real error is held, so a status without an error hashes on its type alone.
      int result = 13 * 37 + _type.hashCode();
      if (_error != OPTIONAL_ERROR) {
        result = 37 * result + _error.hashCode();
      }
      return result;
    }

    @Override
    public boolean equals(Object otherObject) {
      // Equality is decided purely by the hash above, just as in STATE.
      return otherObject == null ? false : otherObject == this ? true : otherObject instanceof STATUS ? this.hashCode() == otherObject.hashCode() : false;
    }

    private boolean innerSetException(Throwable error) {

      // Null clears the error by restoring the sentinel, so setException(null) returns false and
      // notifies no one.
      _error = error == null ? OPTIONAL_ERROR : error;

      return hasException();
    }

    private boolean innerSetType(TYPE type) {
      return _type.set(type);
    }

    @Override
    public String toString() {
      return hasException() ? String.format("[STATUS=%s error=%s]",
          getType(),
          _error.getMessage()) : String.format("[STATUS=%s]",
          getType());
    }
  }

  /**
   * Inert placeholder processor: every method except the ID and type getters is final and answers
   * with fixed values.
   */
  public static class Option<X, Y> implements Processor<X, Y> {

    private final String _pluginID;
    private final TYPE _type;

    public Option() {

      this("Option", TYPE.OPTION);
    }

    public Option(String pluginID) {

      this(pluginID, TYPE.OPTION);
    }

    public Option(TYPE type) {

      this("Option", type);
    }

    public Option(String pluginID, TYPE type) {

      this._pluginID = pluginID;
      this._type = type;
    }

    @Override
    public final String getPluginID() {
      return _pluginID;
    }

    @Override
    public final TYPE getType() {
      return _type;
    }

    @Override
    public final STATE getState() {
      // A fresh STATE on every call, so observers attached to the result never hear from this
      // processor.
      return new STATE(STATE.TYPE.NEW);
    }

    /**
     * In this instance, we're creating a new status because it's just not valid.
     * No one should expect useful information from this guy for his status.
     */
    @Override
    public final STATUS getStatus() {
      return new STATUS(STATUS.TYPE.FAILED);
    }

    @Override
    public final StringMimeType getOutput(Element.TYPE type) {
      // StringMimeType.Option.INVALID is returned for every element type.
      return StringMimeType.Option.INVALID;
    }

    @Override
    public final void onRegister(File logDirectoryPath, Clock systemClock,
        Collection<Processor> parents) {

    }

    @Override
    public final ERROR_ACTION onError(Throwable error) {
      // Unlike Default, which stops, this placeholder always asks the caller to continue after an
      // error.
      return ERROR_ACTION.CONTINUE;
    }

    @Override
    public final long getFinishTimeout() {
      // Ten minutes, that is 600000 ms.
      return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis();
    }
  }

  /**
   * Simple base implementation for general methods on the processor interface.
   */
  public static class Default<X, Y> implements Processor<X, Y> {

    /**
     * Must be declared before _pluginID and _type, because field initialisers run in textual order
     * and those two read from it.
     */
    private final Processor<X, Y> OPTION = new Processor.Option<X, Y>();

    /**
     * Starts as "Option" with TYPE.OPTION until the constructor or a setter replaces it.
     */
    private String _pluginID = OPTION.getPluginID();
    private TYPE _type = OPTION.getType();

    // State is the current activity of the processor; Idle, Working
    private volatile STATE _state = new STATE(STATE.TYPE.NEW);

    // Status is how things have previously gone; Success, Issues, Errors.
    private volatile STATUS _status = new STATUS(STATUS.TYPE.UNDETERMINED);

    /**
     * Stays absent until setWorkingDir receives a non-null directory.
     */
    private Optional<File> _workingDir = Optional.<File>absent();
    private Clock _systemClock = Clock.option;
    /**
     * An immutable empty list until onRegister or setParents supplies a snapshot.
     */
    private Collection<Processor> _parents = Collections.emptyList();

    private FPS.VO.Counter _inFPS = new FPS.VO.Counter();
    private FPS.VO.Counter _outFPS = new FPS.VO.Counter();

    public Default() {

    }

    public Default(String pluginID, TYPE type) {

      this(pluginID, type, null);
    }

    public Default(String pluginID, TYPE type, File workingDir) {

      this._pluginID = pluginID;
      this._type = type;
      setWorkingDir(workingDir);
    }

    @Override
    public String getPluginID() {
      return _pluginID;
    }

    public void setPluginID(String pluginID) {

      // A null ID becomes the empty string rather than null.
      _pluginID = $(pluginID).get("");
    }

    @Override
    public TYPE getType() {
      return _type;
    }

    public void setType(TYPE type) {

      // A null type falls back to OPTION.
      _type = $(type).get(OPTION.getType());
    }

    @Override
    public final STATE getState() {
      return _state;
    }

    /**
     * Changes the type inside the current STATE object, so observers registered on it are
     * notified.
     */
    public final boolean setState(STATE.TYPE type) {
      return _state.setType(type);
    }

    /**
     * Replaces the whole STATE object without notifying anyone; observers on the old object stay
     * with it, and a null argument installs a fresh NEW state from OPTION.
     */
    public final void setState(STATE state) {

      if (_state == state) {
        return;
      }

      _state = $(state).get(OPTION.getState());
    }

    @Override
    public final STATUS getStatus() {
      return _status;
    }

    public final boolean setStatus(STATUS.TYPE type) {
      return _status.setType(type);
    }

    /**
     * Replaces the STATUS object itself; observers on the previous object are not carried over or
     * told. Null or the same instance returns false.
     */
    public final boolean setStatus(STATUS status) {

      if (status == null || _status == status) {
        return false;
      }

      _status = status;

      return true;
    }

    public final Optional<File> getWorkingDir() {
      return _workingDir;
    }

    public final void setWorkingDir(File workingDir) {
      _workingDir = Optional.<File>fromNullable(workingDir);
    }

    public final Clock getSystemClock() {
      return _systemClock;
    }

    /**
     * A null clock falls back to Clock.option.
     */
    public final void setSystemClock(Clock systemClock) {

      _systemClock = $(systemClock).get(Clock.option);
    }

    @Override
    public StringMimeType getOutput(Element.TYPE type) {

      return OPTION.getOutput(type);
    }

    public final Collection<Processor> getParents() {
      return _parents;
    }

    public final void setParents(Collection<Processor> parents) {

      // ImmutableList.copyOf takes a snapshot, so later edits to the caller's collection are not
      // seen; a null collection makes Guava throw.
      _parents = ImmutableList.copyOf(parents);
    }

    /**
     * Rates per second taken from the FPS counters.
     */
    public final double getInFPS() {
      return _inFPS.getCountPerUnit(TimeUnit.SECONDS);
    }

    public final double getOutFPS() {
      return _outFPS.getCountPerUnit(TimeUnit.SECONDS);
    }

    @Override
    public long getFinishTimeout() {
      return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis();
    }

    /**
     * The first parameter is stored as the working directory; null leaves it absent, and a null
     * clock falls back to the default.
     */
    @Override
    public void onRegister(File workingDir, Clock systemClock,
        Collection<Processor> parents) {
      setWorkingDir(workingDir);
      setSystemClock(systemClock);
      setParents(parents);
    }

    @Override
    public ERROR_ACTION onError(Throwable error) {

      // Logs the stack trace, marks the processor TERMINATED, and records a FAILED status carrying
      // the error.
      LoggingUtils.printStackTrace(LOGGER, error);

      setState(STATE.TYPE.TERMINATED);
      // A new STATUS object replaces the old one, so observers on the previous status are not
      // notified of this failure, while state observers do fire through setState above.
      setStatus(new STATUS(STATUS.TYPE.FAILED, error));

      return ERROR_ACTION.STOP;
    }
  }

  /**
   * Factories are plugins that validate configs, build processors, and describe their options and
   * the element types they consume and produce.
   */
  public static interface Factory extends Plugin {

    public static final String RELATIVE_PATH_TEMP_DIR = File.separator + "temp" + File.separator;

    public boolean verify(StringMimeType config);

    public <K, V> Processor<K, V> make(StringMimeType config,
        String... plugInPath);

    public String getID();

    public TYPE getType();

    /**
     * These are the options that show up on the UI. So this is for processors
     * so we can construct them.
     */
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs);

    public List<Element.TYPE> getInputInterests();

    public List<Element.TYPE> getOutputInterests();

    public void onLoad(File loadedFromDirectory);

    public static class Option implements Processor.Factory {

      /**
       * Shared fallback instance that Factory.Default forwards its unoverridden calls to.
       */
      public static final Factory.Option INVALID = new Processor.Factory.Option();

      private final String _id;
      private final TYPE _type;

      public Option() {

        this("Option", TYPE.OPTION);
      }

      public Option(String id) {

        this(id, TYPE.OPTION);
      }

      public Option(TYPE type) {

        this("Option", type);
      }

      public Option(String id, TYPE type) {
        // An ID rejected by Validate.isValid becomes "Option", and a null type becomes OPTION.
        this._id = Validate.isValid(id) ? id : "Option";
        this._type = type != null ? type : TYPE.OPTION;
      }

      @Override
      public final <K, V> Processor<K, V> make(StringMimeType config, String... plugInPath) {

        // Unparseable content yields an empty map instead of failing.
        Map<String, Object> parsed = JSON.JSON.
            parse(config.getContent(), Map.class).
            or(Collections.<String, Object>emptyMap());

        // Missing keys become "", giving an empty plugin ID and, because no constant is named "",
        // type OPTION; for example {"pluginID":"p","type":"read"} yields an Option processor with
        // ID "p" and type READ.
        String pluginID = String.valueOf(Objects.firstNonNull(parsed.get(RESERVED_KEY.PLUGIN_ID), ""));
        TYPE type = TYPE.match(String.valueOf(Objects.firstNonNull(parsed.get(RESERVED_KEY.TYPE), "")));

        return new Processor.Option<K, V>(pluginID, type);
      }

      @Override
      public final boolean verify(StringMimeType config) {
        // Rejects every config.
        return false;
      }

      @Override
      public final String getID() {
        return _id;
      }

      @Override
      public final TYPE getType() {
        return _type;
      }

      public final StringMimeType getInput() {
        return StringMimeType.Option.INVALID;
      }

      @Override
      public final List<Element.TYPE> getInputInterests() {
        return new ArrayList<Element.TYPE>();
      }

      @Override
      public final List<Element.TYPE> getOutputInterests() {
        return new ArrayList<Element.TYPE>();
      }

      @Override
      public final void onLoad(File loadedFromDirectory) {

      }

      @Override
      public final ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        // An already completed future, so callers waiting on it return at once with INVALID.
        SettableFuture<StringMimeType> future = SettableFuture.create();
        future.set(StringMimeType.Option.INVALID);
        return future;
      }
    }

    public static class Default implements Processor.Factory {

      private final String _id;
      private final TYPE _type;

      private Optional<File> _loadedFromDir = Optional.<File>absent();
      private Optional<File> _loadedFromTempDir = Optional.<File>absent();

      public Default(String id, TYPE type) {

        // Unlike Factory.Option, a rejected ID becomes the empty string rather than "Option".
        this._id = Validate.isValid(id) ? id : "";
        this._type = type != null ? type : TYPE.OPTION;
      }

      @Override
      public boolean verify(StringMimeType config) {
        // Subclasses that do not override verify reject every config through the fallback.
        return Factory.Option.INVALID.verify(config);
      }

      @Override
      public <K, V> Processor<K, V> make(StringMimeType config, String... plugInPath) {

        // Without an override this builds only placeholder Option processors from the config's
        // pluginID and type keys.
        return Factory.Option.INVALID.make(config, plugInPath);
      }

      @Override
      public final String getID() {
        return _id;
      }

      @Override
      public final TYPE getType() {
        return _type;
      }

      @Override
      public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        return Factory.Option.INVALID.getOptions(parentOutputs);
      }

      @Override
      public List<Element.TYPE> getInputInterests() {

        return Factory.Option.INVALID.getInputInterests();
      }

      @Override
      public List<Element.TYPE> getOutputInterests() {
        return Factory.Option.INVALID.getOutputInterests();
      }

      public final Optional<File> getLoadedFromDir() {
        return _loadedFromDir;
      }

      public final Optional<File> getLoadedFromTempDir() {
        return _loadedFromTempDir;
      }

      @Override
      public void onLoad(File loadedFromDir) {
        // Null clears the load directory and returns early, leaving the temp directory as it was.
        this._loadedFromDir = Optional.<File>fromNullable(loadedFromDir);

        if (!_loadedFromDir.isPresent()) {
          return;
        }

        // Builds the temp path by plain string concatenation; for example "/plugins/x" gives
        // "/plugins/x/temp/". A new File is never null, so the Optional is always present here.
        this._loadedFromTempDir = Optional.<File>fromNullable(new File(this._loadedFromDir.get().getAbsolutePath() + Factory.RELATIVE_PATH_TEMP_DIR));

        // mkdirs() also returns false when the directory already exists
        if (_loadedFromTempDir.isPresent() && !_loadedFromTempDir.get().mkdirs() && !_loadedFromTempDir.get().isDirectory()) {
          // The doubled quote is the MessageFormat escape for a single apostrophe, since the log
          // call fills in {0} from the parameter.
          Processor.LOGGER.log(Level.WARNING, "Couldn''t create directory for ({0}).", _loadedFromTempDir.get().getAbsolutePath());
        }
      }

    }

    /**
     * Field markers for factory classes; runtime retention keeps them readable through reflection.
     */
    public static final class Inject {

      @Retention(RetentionPolicy.RUNTIME)
      @Target({ElementType.FIELD})
      public static @interface Logger {
      }

      @Retention(RetentionPolicy.RUNTIME)
      @Target({ElementType.FIELD})
      public static @interface Settings {
      }

      @Retention(RetentionPolicy.RUNTIME)
      @Target({ElementType.FIELD})
      public static @interface Configuration {
      }
    }

    /**
     * Marks a method as a named service, with optional descriptions for the method and for each of
     * its parameters.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public static @interface Service {

      public String name() default "";

      public String description() default "";

      @Retention(RetentionPolicy.RUNTIME)
      @Target({ElementType.PARAMETER})
      public static @interface Parameter {

        public String name() default "";

        public String description() default "";
      }
    }

    /**
     * Lists alternative names for a factory class; the default is an empty array.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public static @interface AlsoKnownAs {

      public String[] value() default {};
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public static @interface Info {

      public String title() default "";

      public String description() default "";

      public String copyright() default "";
    }
  }

  /**
   * Field markers for processor classes, also retained at runtime for reflection.
   */
  public static final class Inject {

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface PerfEventEmitter {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface Output {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface Clock {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface ExceptionHandler {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface Logger {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface ThreadFactory {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface ParentProcessors {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface NodeID {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface WorkingDirectory {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public static @interface Dispatcher {
    }
  }

  /**
   * Matches New Events.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  public static @interface Subscribe {

    public String event() default "*";

    public String[] events() default {};

    public Class type() default Object.class;
  }
}
