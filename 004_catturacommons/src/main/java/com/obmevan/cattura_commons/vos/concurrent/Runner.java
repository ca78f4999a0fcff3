/*
 * Runs a listener's callbacks on a worker thread in a loop that other threads can start, pause,
 * resume and stop. A Runner pairs a thread wrapper with a loop body: each control request sets a
 * target state under a lock, monitor or atomic. Between onCycle calls the loop thread reads that
 * target, updates its current state and fires onStart, onHalt, onResume and onShutdown. Listener
 * decorators add exception routing, throttling, logging or delegation. Listener.Option is the
 * sleeping no-op put in place whenever a null listener is supplied. Callers start with
 * requestStartup; halt, resume and shutdown act on a loop already begun.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.cattura_commons.utilities.wrappers.guava.GuavaWrapper;
import com.obmevan.cattura_commons.vos.data_structures.Reference;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.google.common.util.concurrent.Monitor;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface Runner
{
	public static final Thread.State DEFAULT_THREAD_STATE = Thread.State.NEW;
	/**
	 * A placeholder runner that owns no thread: every request returns false and every query
	 * reports an idle, terminated runner with no pause time.
	 */
	public static final Runner Option = new Runner.Abstract() {};
	
	public boolean requestStartup();
	public boolean requestStartup(boolean attemptHalt);
	public boolean requestHalt();
	public boolean requestResume();
	public boolean requestShutdown();
	
	public void unregister();
	public boolean register(Runner.Listener listener);
	
	public Runner.Listener getListener();
	
	/**
	 * threadState is the worker thread's JVM state, state is where the loop currently is, and
	 * targetState is the last state requested of it; the two loop states differ while the loop
	 * finishes a cycle before acting on a request.
	 */
	public Thread.State threadState();
	public Runner.Listener.STATE state();
	public Runner.Listener.STATE targetState();
	
	/**
	 * Length of the most recent completed pause, not a running total; subclasses reset it to zero
	 * on startup.
	 */
	public long pausedDurationInNs();
	public long pausedDuration(TimeUnit timeUnit);
	
	public boolean isAliveAndUsable();
	public boolean isRunning();
	public boolean isRunningOrWaiting();
	
	public void join() throws InterruptedException;
	public void join(long ms) throws InterruptedException;
	
	public static final class KillThreadException extends Exception {}
	
	public static interface Listener
	{
		void onCycle();
		void onStart();
		void onHalt();
		void onResume();
		void onShutdown();
		
		/**
		 * IDLE means the loop is not running or has been asked to end, RUNNING means it calls
		 * onCycle repeatedly, and PAUSED means it has been asked to stop cycling until resumed.
		 */
		public static enum STATE
		{
			IDLE, RUNNING, PAUSED
		}
		
		/**
		 * Every callback is empty, so a subclass overrides only the ones it needs.
		 */
		public class Mixin implements Listener
		{
			@Override
			public void onCycle() {}

			@Override
			public void onStart() {}

			@Override
			public void onHalt() {}

			@Override
			public void onResume() {}

			@Override
			public void onShutdown() {}
		}
		
		/**
		 * Wraps a listener so that any Throwable from one of its callbacks goes to an
		 * UncaughtExceptionHandler instead of leaving the loop thread, which keeps the worker loop
		 * alive after a failing cycle.
		 */
		public class WithExceptionHandling implements Listener
		{
			private Thread.UncaughtExceptionHandler _handler;
			private Runner.Listener                 _listener;
			
			public WithExceptionHandling(Runner.Listener listener)
			{
				// Thread.getDefaultUncaughtExceptionHandler returns null when none is installed,
				// and the catch blocks call the handler without a check, so a default handler must
				// be set for failures to be reported through this constructor.
				this(listener, Thread.getDefaultUncaughtExceptionHandler());
			}
			public WithExceptionHandling(Runner.Listener listener, Thread.UncaughtExceptionHandler handler)
			{
				_listener = listener;
				_handler  = handler;
			}
			
			@Override
			public final void onCycle() {
				try {
					_listener.onCycle();
				} catch (Throwable ex) {
					// Catching Throwable also takes Errors; the handler receives the thread that
					// ran the callback, which is the loop thread when this listener is driven by a
					// runner.
					_handler.uncaughtException(Thread.currentThread(), ex);
				}
			}

			@Override
			public final void onStart() {
				try {
					_listener.onStart();
				} catch (Throwable ex) {
					_handler.uncaughtException(Thread.currentThread(), ex);
				}
			}

			@Override
			public final void onHalt() {
				try {
					_listener.onHalt();
				} catch (Throwable ex) {
					_handler.uncaughtException(Thread.currentThread(), ex);
				}
			}

			@Override
			public final void onResume() {
				try {
					_listener.onResume();
				} catch (Throwable ex) {
					_handler.uncaughtException(Thread.currentThread(), ex);
				}
			}

			@Override
			public final void onShutdown() {
				try {
					_listener.onShutdown();
				} catch (Throwable ex) {
					_handler.uncaughtException(Thread.currentThread(), ex);
				}
			}
			
		}
		
		/**
		 * Forwards each callback to whatever get() returns at the moment of the call, so the
		 * target can be replaced with update while the loop keeps calling this object.
		 */
		public static class Delegate extends Reference.Delegate.Default<Runner.Listener> implements Runner.Listener
		{
			/**
			 * Field initializers run before the constructor body, so this is already set when the
			 * no-argument constructor calls getOption().
			 */
			private final Runner.Listener _noopListener = new Runner.Listener.Option();

			public Delegate() {
				this.update(getOption());
			}
			
			public Delegate(Runner.Listener listener) {
				this.update(listener);
			}

			@Override
			public final void onCycle() {
				get().onCycle();
			}

			@Override
			public final void onStart() {
				get().onStart();
			}

			@Override
			public final void onHalt() {
				get().onHalt();
			}

			@Override
			public final void onResume() {
				get().onResume();
			}

			@Override
			public final void onShutdown() {
				get().onShutdown();
			}

			@Override
			public final Runner.Listener getOption() {
				return _noopListener;
			}
		}
		
		/**
		 * Only onCycle reaches the wrapped listener; the other callbacks are the inherited empty
		 * ones from Default, so the wrapped listener's start, halt, resume and shutdown hooks are
		 * not called through this class.
		 */
		public static final class Throttled extends Runner.Listener.Default
		{
			private final Runner.Listener _listener;
			private FPS.VO.Throttled _throttle;
					
			public Throttled(Runner.Listener listener, int targetFPS)
			{
				// Failing here, at construction, keeps a null listener from surfacing later as an
				// exception on the loop thread.
				if(listener == null) throw new RuntimeException("Listener must not be null");
				_listener = listener; 
				_throttle = new FPS.VO.Throttled(targetFPS);
			}
			
			@Override
			public void onCycle() {
				_listener.onCycle();
				// The throttle step follows the wrapped cycle, once per cycle, so pacing happens
				// between cycles rather than before the first one.
				_throttle.afterOperation();
			}
			
			public double targetFPS() {
				return _throttle.targetFPS();
			}
			
			public void targetFPS(double targetFPS) {
				_throttle.targetFPS(targetFPS);
			}
		}
		
		/**
		 * Logs each lifecycle callback at INFO with a System.nanoTime stamp. onCycle also
		 * delegates to a sleeping Option, so this listener alone paces the loop at the given rate
		 * instead of spinning.
		 */
		public static class Debug implements Runner.Listener
		{
			private final Logger _logger;
			private final Runner.Listener.Option _listener;
					
			public Debug() {
				this(Logger.getAnonymousLogger());
			}
			
			public Debug(Logger logger) {
				// Five matches Option.IDLE_FPS.
				this(logger, 5);
			}
			
			public Debug(int fps) {
				this(Logger.getAnonymousLogger(), fps);
			}
			
			public Debug(Logger logger, int fps)
			{
				_logger   = logger;
				_listener = new Runner.Listener.Option(fps);
			}

			@Override
			public void onCycle() {
				// The {0} placeholder is filled with the nanoTime argument through
				// java.util.logging's message formatting.
				_logger.log(Level.INFO, "Listener.onCycle at ({0}).", System.nanoTime());
				_listener.onCycle();
			}

			@Override
			public void onStart() {
				_logger.log(Level.INFO, "Listener.onStart at ({0}).", System.nanoTime());
			}

			@Override
			public void onHalt() {
				_logger.log(Level.INFO, "Listener.onHalt at ({0}).", System.nanoTime());
			}

			@Override
			public void onResume() {
				_logger.log(Level.INFO, "Listener.onResume at ({0}).", System.nanoTime());
			}

			@Override
			public void onShutdown() {
				_logger.log(Level.INFO, "Listener.onShutdown at ({0}).", System.nanoTime());
			}
		}
		
		public static class Default implements Runner.Listener
		{
			@Override
			public void onCycle() {}

			@Override
			public void onStart() {}

			@Override
			public void onHalt() {}

			@Override
			public void onResume() {}

			@Override
			public void onShutdown() {}
		}
		
		/**
		 * The no-op listener used whenever no real listener is set. Its onCycle sleeps for the
		 * interval its FPS sleeper reports, so a loop with nothing registered does not spin.
		 * Runner.Default.register treats an instance of this class as a placeholder and skips
		 * onShutdown when replacing it.
		 */
		public static final class Option implements Runner.Listener
		{
			public static final int IDLE_FPS = 5;
			/**
			 * A shared instance for callers that need an Option without building one.
			 */
			public static final Runner.Listener.Option INVALID = new Runner.Listener.Option();
			
			protected final FPS.VO.Sleeper _fps;
			
			public Option()
			{
				_fps = new FPS.VO.Sleeper(IDLE_FPS);
			}
			
			public Option(int fps)
			{
				// The sleeper is built at IDLE_FPS and then set to the requested rate, so the
				// argument overrides the idle rate.
				_fps = new FPS.VO.Sleeper(IDLE_FPS);
				_fps.setFPS(fps);
			}
			
			@Override
			public void onCycle() {
				Time.sleep(_fps.getFPSRatioInMilliseconds());
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onHalt() {
			}

			@Override
			public void onResume() {
			}

			@Override
			public void onShutdown() {
			}
		}
		
		/**
		 * A loop body plus the controls that steer it: startup, pause, resume and shutdown set the
		 * target state from any thread and return false when the request does not apply in the
		 * current state, while run executes the loop on the worker thread.
		 */
		public static interface ListenerRunnable extends Runnable
		{
			boolean startup();
			boolean pause();
			boolean resume();
			boolean shutdown();
			
			Runner.Listener.STATE currState();
			Runner.Listener.STATE targetState();
			Runner.Listener       listener();
			Runner.Listener       listener(Runner.Listener listener);
			
			long pausedDurationInNs();
			long pausedDuration(TimeUnit timeUnit);
			
			public static abstract class Abstract implements ListenerRunnable
			{
				private final Runner.Listener _noopListener = new Runner.Listener.Option();
				
				/**
				 * Volatile fields let the loop thread see a controller's latest write without
				 * taking the controller's lock on every read.
				 */
				protected volatile Runner.Listener       _listener;
				protected volatile Runner.Listener.STATE _targetState;
				protected volatile Runner.Listener.STATE _currState;
				
				protected volatile long _pausedTimestampInNs;
				protected volatile long _pausedDurationInNs;
				
				public Abstract()
				{
					_listener   = _noopListener;
					_targetState = Runner.Listener.STATE.IDLE;
					_currState   = Runner.Listener.STATE.IDLE;
					
					_pausedTimestampInNs = 0L;
					_pausedDurationInNs = 0L;
				}
				
				@Override
				public STATE currState() {
					return _currState;
				}
				@Override
				public STATE targetState() {
					return _targetState;
				}
				@Override
				public final Runner.Listener listener() {
					return _listener;
				}
				@Override
				public final Runner.Listener listener(Runner.Listener listener) {
					// Mapping null to the no-op listener lets the loop call _listener without null
					// checks.
					_listener = (listener == null) ? _noopListener : listener;
					return _listener;
				}

				/**
				 * Pause timing works in three steps. Startup clears the duration, pause stores
				 * System.nanoTime(), and resume stores now minus that stamp. Example: paused at
				 * 1_000_000 ns and resumed at 4_000_000 ns gives 3_000_000 ns. Each resume
				 * overwrites the previous value.
				 */
				protected void resetPauseDuration() {
					_pausedDurationInNs = 0L;
				}
				
				protected void updatePauseTimestamp() {
					_pausedTimestampInNs = System.nanoTime();
				}
				
				protected void updatePauseDuration() {
					_pausedDurationInNs = System.nanoTime() - _pausedTimestampInNs;
				}
				
				@Override
				public long pausedDurationInNs() {
					return _pausedDurationInNs;
				}

				@Override
				public long pausedDuration(TimeUnit timeUnit) {
					// TimeUnit.convert truncates, so 2_500_000 ns reports as 2 milliseconds.
					return timeUnit.convert(_pausedDurationInNs, TimeUnit.NANOSECONDS);
				}
			}
					
			/**
			 * Controllers change _targetState while holding LOCK and call notify. The loop waits
			 * on LOCK only while the target is PAUSED and reads the target without the lock
			 * otherwise. The run method is the only waiter on LOCK, so notify reaches the loop
			 * when it is parked.
			 */
			public static final class UsingWait extends ListenerRunnable.Abstract
			{
				private volatile Thread _thread;
				private final Object LOCK;

				public UsingWait()
				{
					super();
					LOCK    = new Object();				
				}
				public UsingWait(Runner.Listener listener) 
				{
					this();
					listener(listener);
				}

				@Override
				public boolean startup()
				{
					synchronized(LOCK)
					{
						// From IDLE or PAUSED the target becomes RUNNING; only a runnable already
						// targeted to RUNNING refuses.
						if(_targetState == STATE.RUNNING)
						{
							return false;
						}
						_targetState = Runner.Listener.STATE.RUNNING;
						resetPauseDuration();
						// Wakes a loop parked in the paused wait so it sees RUNNING; the notify
						// has no effect when nothing is waiting.
						LOCK.notify();
						return true;
					}
				}

				@Override
				public boolean pause()
				{
					synchronized(LOCK)
					{
						// Pause is accepted only from RUNNING. No notify is needed because a
						// running loop is not waiting; it reads PAUSED at the top of its next
						// pass, after the current onCycle returns.
						if(_targetState != STATE.RUNNING)
						{
							return false;
						}
						_targetState = Runner.Listener.STATE.PAUSED;
						updatePauseTimestamp();
					}
					return true;
				}

				@Override
				public boolean resume()
				{
					synchronized(LOCK)
					{
						// Resume is accepted only from PAUSED; the notify below then releases the
						// loop from its wait.
						if(_targetState != STATE.PAUSED)
						{
							return false;
						}
						_targetState = Runner.Listener.STATE.RUNNING;
						updatePauseDuration();
						LOCK.notify();
						return true;
					}
				}

				@Override
				public boolean shutdown()
				{
					synchronized(LOCK)
					{
						// Before run has executed there is no thread to signal, so the target is
						// simply set to IDLE and the call succeeds.
						if(_thread == null) {
							_targetState = Runner.Listener.STATE.IDLE;
							return true;
						}
						
						// A finished thread or a target that is already IDLE makes the request a
						// no-op.
						if(!_thread.isAlive() || (_thread.getState() == Thread.State.TERMINATED) || (_targetState == STATE.IDLE)) return false;
						
						_targetState = Runner.Listener.STATE.IDLE;
						// If the loop is parked, it wakes and leaves its wait because the target
						// is no longer PAUSED. It then still fires onResume and one onCycle before
						// the outer loop sees IDLE and calls onShutdown.
						LOCK.notify();

						return true;
					}
				}

				@Override
				public void run()
				{
					// Recording the running thread lets shutdown check whether it is still alive.
					_thread       = Thread.currentThread();
					_currState    = Runner.Listener.STATE.RUNNING;
					// run sets the target to RUNNING itself, so an IDLE target written before the
					// thread began does not stop the loop from starting.
					_targetState = Runner.Listener.STATE.RUNNING;
					
					_listener.onStart();
					while(_targetState != Runner.Listener.STATE.IDLE)
					{
						if(_targetState == Runner.Listener.STATE.PAUSED)
						{
							_currState = Runner.Listener.STATE.PAUSED;
							_listener.onHalt();
							synchronized(LOCK)
							{
								// The loop re-checks the target after every wakeup, so a spurious
								// wakeup or a notify that leaves the target PAUSED keeps the loop
								// parked.
								while(_targetState == Runner.Listener.STATE.PAUSED)
								{
									// An interrupt is swallowed and the loop re-checks the target,
									// so interrupting the thread does not end a pause.
									try { LOCK.wait(); }
									catch (final InterruptedException ex) {}
								}
							}
							_currState  = Runner.Listener.STATE.RUNNING;
							_listener.onResume();
						}
						// onCycle runs on every pass, including the pass right after a resume.
						_listener.onCycle();
					}
					_currState    = Runner.Listener.STATE.IDLE;
					_targetState = Runner.Listener.STATE.IDLE;
					
					_listener.onShutdown();
				}
			}
			
			/**
			 * Steers the loop with a Guava Monitor and guards over _targetState. enterIf blocks
			 * for the lock but fails at once when the guard is false, so each control method
			 * returns false when it does not apply. The monitor is built fair.
			 */
			@Deprecated
			static final class ListenerRunnableWithGuavaMonitor extends ListenerRunnable.Abstract
			{
				private final Monitor _monitor;
				private final Monitor.Guard _isPausedGuard;
				private final Monitor.Guard _isRunningGuard;
				private final Monitor.Guard _isShutdownGuard;
				private final Monitor.Guard _isNotShutdownGuard;
				
				public ListenerRunnableWithGuavaMonitor()
				{
					super();
					
					_monitor = new Monitor(true);
					_isPausedGuard = new Monitor.Guard(_monitor) {
						@Override	
						public boolean isSatisfied() { return (_targetState == Runner.Listener.STATE.PAUSED); }
					};
					_isRunningGuard = new Monitor.Guard(_monitor) {
						@Override	
						public boolean isSatisfied() { return _targetState == Runner.Listener.STATE.RUNNING; }
					};
					_isShutdownGuard = new Monitor.Guard(_monitor) {
						@Override	
						public boolean isSatisfied() { return (_targetState == Runner.Listener.STATE.IDLE) || (Thread.currentThread().isInterrupted()); }
					};
					_isNotShutdownGuard = new Monitor.Guard(_monitor) {
						@Override	
						public boolean isSatisfied() { return _targetState != Runner.Listener.STATE.IDLE; }
					};
				}
				public ListenerRunnableWithGuavaMonitor(Runner.Listener listener) 
				{
					this();
					
					listener(listener);
				}

				@Override
				public boolean startup()
				{
					if(!_monitor.enterIf(_isShutdownGuard)) return false;
					
					try
					{
						_targetState = Runner.Listener.STATE.RUNNING;
						resetPauseDuration();
						
						return true;
					}
					finally {
						_monitor.leave();
					}
				}

				@Override
				public boolean pause()
				{
					if(!_monitor.enterIf(_isRunningGuard)) return false;
					
					try
					{
						_targetState = Runner.Listener.STATE.PAUSED;
						updatePauseTimestamp();
						
						return true;
					}
					finally {
						_monitor.leave();
					}
				}

				@Override
				public boolean resume()
				{
					if(!_monitor.enterIf(_isPausedGuard)) return false;
					
					try
					{
						_targetState = Runner.Listener.STATE.RUNNING;
						updatePauseDuration();
						// onResume runs on the thread that called resume, inside the monitor, not
						// on the loop thread.
						_listener.onResume();

						return true;
					}
					finally {
						_monitor.leave();
					}
				}

				@Override
				public boolean shutdown()
				{
					if(!_monitor.enterIf(_isNotShutdownGuard)) return false;
					
 					try
					{
						// A shutdown of a paused runnable fires onResume first, on the caller's
						// thread.
						if(_targetState == STATE.PAUSED) {
							_listener.onResume();
						}
						_targetState = Runner.Listener.STATE.IDLE;
						
						return true;
					}
					finally {
						_monitor.leave();
					}
				}

				@Override
				public void run()
				{
					_targetState = Runner.Listener.STATE.RUNNING;
					_currState   = Runner.Listener.STATE.RUNNING;
					_listener.onStart();
					
					try
					{
						while(this._targetState != Runner.Listener.STATE.IDLE && !Thread.currentThread().isInterrupted())
						{
							// Waits up to 100 ms for RUNNING. While the target stays PAUSED, each
							// pass times out, fires onHalt again through the guard below and still
							// calls onCycle. An interrupt during the wait throws
							// InterruptedException, which ends the loop.
							if(_monitor.enterWhen(_isRunningGuard, 100, TimeUnit.MILLISECONDS)) _monitor.leave(); // Ignore false return result to constantly check for pause

							if(_monitor.tryEnterIf(this._isPausedGuard))
							{
								try
								{
									_currState = Runner.Listener.STATE.PAUSED;
									_listener.onHalt();
								}
								finally {
									_monitor.leave();
								}
							}
							
							this._listener.onCycle();
						}
					}
					catch (final InterruptedException ex) {}
					
					_currState = Runner.Listener.STATE.IDLE;
					_listener.onShutdown();
				}
			}
			
			/**
			 * Holds target and current state in AtomicReference fields that hide the inherited
			 * volatile fields of the same role. The inherited currState() reads the hidden field,
			 * which this class does not set; currentState() reads the atomic one. How the loop
			 * waits while paused is delegated to a PauseAction.
			 */
			@Deprecated
			final static class UsingAtomic extends ListenerRunnable.Abstract 
			{
				private final PauseAction _pauseAction;
				private final Object LOCK;

				private AtomicReference<Runner.Listener.STATE> _currentState;		
				private AtomicReference<Runner.Listener.STATE> _targetState;		

				public UsingAtomic(PauseAction pauseAction, Runner.Listener listener)
				{
					this(pauseAction);
					listener(listener);
				}

				public UsingAtomic(PauseAction pauseAction)
				{
					super();

					LOCK   = new Object();
					_currentState = new AtomicReference<>(Runner.Listener.STATE.IDLE);
					_targetState  = new AtomicReference<>(Runner.Listener.STATE.IDLE);

					if(pauseAction == null)
					{
						Logger.getLogger(ListenerRunnable.class.getCanonicalName()).warning("PauseAction is null; defaulting to PauseAction.Noop");
						_pauseAction = PauseAction.NOOP;
					}
					else _pauseAction = pauseAction;
				}

				@Override
				public boolean startup()
				{
					// compareAndSet makes startup succeed only from IDLE; the pause duration is
					// cleared whether or not it does.
					boolean wasSet = _targetState.compareAndSet(Runner.Listener.STATE.IDLE, Runner.Listener.STATE.RUNNING);
					resetPauseDuration();
					
					return wasSet;
				}

				@Override
				public boolean pause()
				{
					boolean wasSet =  _targetState.compareAndSet(Runner.Listener.STATE.RUNNING, Runner.Listener.STATE.PAUSED);
					updatePauseTimestamp();

					return wasSet;
				}

				@Override
				public boolean resume()
				{
					// Only a PAUSED target can move to RUNNING; the current state is set here,
					// before the loop thread leaves its pause loop.
					if(!this._targetState.compareAndSet(Runner.Listener.STATE.PAUSED, Runner.Listener.STATE.RUNNING)) return false;
					
					_currentState.set(Runner.Listener.STATE.RUNNING);
					updatePauseDuration();
					
					doResume();
					
					return true;
				}

				@Override
				public boolean shutdown()
				{
					// getAndSet returns the previous target. IDLE means nothing to stop, so the
					// call returns false. PAUSED first wakes the loop through doResume so it can
					// see IDLE. RUNNING falls through to true.
					switch(_targetState.getAndSet(Runner.Listener.STATE.IDLE))
					{	
						case IDLE: return false;
						
						case PAUSED:	doResume(); // fall through...
						default:
					}
					return true;
				}

				@Override
				public void run()
				{
					_targetState.set(Runner.Listener.STATE.RUNNING);
					_currentState.set(Runner.Listener.STATE.RUNNING);

					_listener.onStart();
					while((_targetState.get() != Runner.Listener.STATE.IDLE) && !Thread.currentThread().isInterrupted())
					{
						// Each pass of this inner loop fires onHalt and then calls doPause. With
						// NOOP this repeats without waiting, with Sleep it polls every few
						// milliseconds, and with Wait it blocks until doResume.
						while(_targetState.get() == Runner.Listener.STATE.PAUSED)
						{
							_currentState.set(Runner.Listener.STATE.PAUSED);

							_listener.onHalt();
							_pauseAction.doPause();
						}
						this._listener.onCycle();
					}

					_currentState.set(Runner.Listener.STATE.IDLE);				
					_listener.onShutdown();
				}

				public STATE currentState() {
					return _currentState.get();
				}

				@Override
				public STATE targetState() {
					return _targetState.get();
				}
				
				/**
				 * onResume runs on the caller's thread before the pause action releases the loop.
				 */
				private void doResume()
				{
					_listener.onResume();
					_pauseAction.doResume();
				}

				/**
				 * Strategy for how the loop thread waits while paused and how a resume or shutdown
				 * releases it.
				 */
				public interface PauseAction
				{
					static final PauseAction NOOP = new PauseAction()
					{
						@Override
						public void doPause() {}
						@Override
						public void doResume() {}
					};
					
					void doPause();
					void doResume();
					
					public static class Sleep implements PauseAction
					{
						private final long _sleepInMs;
						
						public Sleep(long sleepInMs) {
							_sleepInMs = sleepInMs;
						}
						
						@Override
						public void doPause() {
							Time.safeSleep(_sleepInMs);
						}

						@Override
						public void doResume() {}
					}

					/**
					 * The _resumed flag keeps a doResume that arrives before doPause from being
					 * lost. In that case doPause finds the flag true, skips the wait and clears
					 * it. After a real wait the flag is cleared the same way, so each doResume
					 * releases at most one doPause.
					 */
					public static class Wait implements PauseAction
					{
						private final Object LOCK = new Object();
						private boolean _resumed = false;
						
						public Wait() {
						}

						@Override
						public void doPause() {
							synchronized(LOCK)
							{
								try { if(!_resumed) LOCK.wait(); }
								catch (InterruptedException ex) {
									Logger.getLogger(Runner.class.getName()).log(Level.SEVERE, null, ex);
								}
								_resumed = false;
							}
						}

						@Override
						public void doResume() {
							synchronized(LOCK) {
								_resumed = true;
								LOCK.notify();
							}
						}
					}
				}
			}
			
		}
	}

// <editor-fold defaultstate="collapsed" desc="Abstract">
	static abstract class Abstract implements Runner
	{
		/**
		 * Base for runners: every request returns false and every query reports an idle,
		 * terminated runner until a subclass backs it with a thread. Listener registration is
		 * shared, and a null listener is replaced by this sleeping no-op.
		 */
		private final Runner.Listener _noopListener = new Runner.Listener.Option();
		protected volatile Runner.Listener _listener = _noopListener;
		
		public Abstract() {}
		
		@Override
		public final boolean requestStartup() {
			// Final, so the no-argument form always means start without halting.
			return requestStartup(false);
		}

		@Override
		public boolean requestStartup(boolean attemptHalt) {
			return false;
		}

		@Override
		public boolean requestHalt() {
			return false;
		}

		@Override
		public boolean requestResume() {
			return false;
		}

		@Override
		public boolean requestShutdown() {
			return false;
		}

		@Override
		public void unregister() {
			// Passing null installs the no-op listener; the call dispatches to any subclass
			// override of register.
			this.register(null);
		}

		@Override
		public boolean register(Runner.Listener listener) 
		{
			boolean isValid = (listener != null);
			this._listener = isValid ? listener : this._noopListener;
			
			// The return value tells the caller whether a real listener was given, not whether
			// anything changed.
			return isValid;
		}

		@Override
		public final Runner.Listener getListener() {
			return this._listener;
		}

		@Override
		public Thread.State threadState() {
			return Thread.State.TERMINATED;
		}

		@Override
		public Runner.Listener.STATE state() {
			return Runner.Listener.STATE.IDLE;
		}

		@Override
		public Runner.Listener.STATE targetState() {
			return Runner.Listener.STATE.IDLE;
		}

		@Override
		public long pausedDurationInNs() {
			return 0L;
		}

		@Override
		public long pausedDuration(TimeUnit timeUnit) {
			return 0L;
		}

		@Override
		public boolean isAliveAndUsable() {
			return false;
		}

		@Override
		public boolean isRunning() {
			return false;
		}

		@Override
		public boolean isRunningOrWaiting() {
			return false;
		}

		@Override
		public final void join() throws InterruptedException {
			join(0L);
		}

		@Override
		public void join(long ms) throws InterruptedException {}
	}// </editor-fold>
	
	/**
	 * Pairs a UsingWait loop body with a ThreadWrapper. State requests and pause timing go to the
	 * runnable, and thread queries and join go to the wrapper.
	 */
	public static class Atomic extends Abstract
	{
		public static final long DEFAULT_SLEEP_IN_MS = 10L;
		
		private final Runner.Listener.ListenerRunnable _runnable;
		private final ThreadWrapper _thread;
		
		public Atomic(String name, boolean isDaemon) {			
			this._runnable = new Runner.Listener.ListenerRunnable.UsingWait();
			this._thread   = new ThreadWrapper(name, isDaemon, this._runnable);
		}
		
		@Override
		public final boolean requestStartup(boolean attemptHalt)
		{
			// The pause is tried before startup, and startup then sets the target to RUNNING from
			// either IDLE or PAUSED.
			if(attemptHalt) requestHalt();
			_runnable.startup();
			
			// The wrapper is asked to make sure its thread runs the loop, and the method reports
			// true whatever startup returned.
			_thread.assureRunning(false);
			return true;
		}

		@Override
		public final boolean requestHalt() {
			return this._runnable.pause();
		}

		@Override
		public final boolean requestResume() {
			return this._runnable.resume();
		}

		@Override
		public final boolean requestShutdown() {
			return this._runnable.shutdown();
		}

		@Override
		public void unregister() {
			// super.unregister calls register(null), which dispatches to this class's override and
			// already updates the runnable; the next line then gives the runnable its own no-op
			// listener.
			super.unregister();
			this._runnable.listener(null);
		}

		@Override
		public boolean register(Runner.Listener listener) {
			boolean retVal = super.register(listener);
			// Passing getListener() rather than the argument keeps both copies equal when null was
			// given, because the base class has swapped in its no-op by then.
			this._runnable.listener(getListener());
			
			return retVal;
		}

		@Override
		public Thread.State threadState() {
			return this._thread.state();
		}

		@Override
		public Runner.Listener.STATE state() {
			return this._runnable.currState();
		}

		@Override
		public Runner.Listener.STATE targetState() {
			return this._runnable.targetState();
		}

		@Override
		public long pausedDurationInNs() {
			return this._runnable.pausedDurationInNs();
		}

		@Override
		public long pausedDuration(TimeUnit timeUnit) {
			return this._runnable.pausedDuration(timeUnit);
		}

		@Override
		public boolean isAliveAndUsable() {
			return this._thread.isAliveAndUsable();
		}

		@Override
		public boolean isRunning() {
			return this._thread.isRunning();
		}

		@Override
		public boolean isRunningOrWaiting() {
			return this._thread.isRunningOrWaiting();
		}

		@Override
		public void join(long ms) throws InterruptedException {
			this._thread.join(ms);
		}
	}
	
	/**
	 * Runs its own loop with two flags guarded by a Guava Monitor: a volatile halt flag and an
	 * atomic shutdown flag. A fair semaphore that starts with no permits parks the loop during a
	 * halt, and requestResume releases it. Pause timing is kept in its own fields rather than in a
	 * ListenerRunnable.
	 */
	@Deprecated
	public static class Default extends Abstract
	{
		private volatile boolean                _hasRequestedHalt;
		private final AtomicBoolean       _hasRequestedShutdown;
		private final Monitor                          _monitor;
		private final Semaphore                   _haltSemaphore;
		private final ThreadWrapper             _threadWrapper;
		
		private final Runner.Listener _noopListener = new Runner.Listener.Option();
		
		private volatile long _pausedTimestampInNs = 0L;
		private volatile long _pausedDurationInNs = 0L;
		
		////////////////////
		// Constructors
		////////
		public Default(Runner.Listener listener) {
			// Threads are daemon unless a constructor says otherwise.
			this(listener, true);
		}
		public Default(String threadName, Runner.Listener listener) {
			this(threadName, listener, true);
		}
		
		public Default(Runner.Listener listener, boolean isDaemon) {
			// A null name is passed to the wrapper when none is given.
			this(null, listener, isDaemon);
		}
		public Default(String threadName, Runner.Listener listener, boolean isDaemon) 
		{
			_hasRequestedHalt     = false;
			_hasRequestedShutdown = new AtomicBoolean(false);
			_monitor              = new Monitor(true);
			_haltSemaphore        = new Semaphore(0, true);
			_threadWrapper        = new ThreadWrapper(threadName, isDaemon, new Runnable() { 
																			@Override
																			public final void run()
																			{
																				_listener.onStart();
																				while(true)
																				{
																					// Shutdown is checked first on every pass, so it
																					// takes effect before a pending halt.
																					if(hasRequestedShutdown(/* block: */true)) break;
																					if(hasRequestedHalt())
																					{
																						_listener.onHalt();
																						// Blocks until requestResume() releases a permit;
																						// one released before the loop parks lets it pass.
																						try { _haltSemaphore.acquire(); } catch(InterruptedException $ex) { }
																						// onResume also fires when an interrupt ends the
																						// acquire, even without a resume request.
																						_listener.onResume();
																					}
																					_listener.onCycle();
																				}
																				_listener.onShutdown();
																			}
																		});	

			// Uses the inherited single-argument register, so a null listener becomes the no-op
			// here.
			register(listener);
		}

		@Override
		public final boolean requestStartup(boolean attemptHalt)
		{
			// Clearing the shutdown flag first keeps a restarted loop from leaving on its first
			// pass.
			_hasRequestedShutdown.set(false);
			boolean isHalted = this.isHalted(/* block: */true);
			// Parked and asked not to halt means resume. Running and asked to halt means request a
			// halt. The other two cases leave the loop as it is.
			if(attemptHalt && !isHalted) {
				requestHalt();
			} else if(!attemptHalt && isHalted) {
				requestResume();
			}
			_pausedDurationInNs = 0L;
			
			// Always reports true; the wrapper is asked to ensure the thread is running.
			_threadWrapper.assureRunning(false);
			return true;
		}

		@Override
		public final boolean requestHalt()
		{
			try
			{
				_monitor.enter();
									
				if(isHalted()) return false;
				
				// A permit left by a resume that came before the loop parked must not end this halt.
				_haltSemaphore.drainPermits();
				// Stamp read by requestResume to compute the pause length.
				_pausedTimestampInNs = System.nanoTime();
				_hasRequestedHalt    = true;
				
				return true;
			}
			finally {
				_monitor.leave();
			}
		}
		
		@Override
		public final boolean requestResume()
		{
			try
			{
				_monitor.enter();
				
				// A halt still pending, whose loop has not parked yet, is resumed too.
				if(!_hasRequestedHalt) return false;
									
				// Example: halt stamped at 2_000_000 ns and resumed at 7_000_000 ns gives
				// 5_000_000 ns, which pausedDuration(MILLISECONDS) reports as 5.
				_pausedDurationInNs = System.nanoTime() - _pausedTimestampInNs;
				
				_hasRequestedHalt = false;
				// One permit wakes a parked loop. If the loop is already past its halt check but
				// not yet parked, its acquire takes this permit and passes at once.
				_haltSemaphore.release(); 
				
				return true;
			}
			finally {
				_monitor.leave();
			}
		}
		
		@Override
		public final boolean requestShutdown() {
			return requestShutdown(true);
		}
		
		
		/**
		 * When checkForHalt is false, a parked loop is not released and reaches the shutdown check
		 * only after a later resume.
		 */
		public final boolean requestShutdown(boolean checkForHalt)
		{
			try
			{
				_monitor.enter();
				// compareAndSet makes a repeated request return false until requestStartup clears
				// the flag.
				if(!_hasRequestedShutdown.compareAndSet(false, true)) return false;
			}
			finally {
				_monitor.leave();
			}
			
			// When the loop is parked, it wakes, fires onResume and runs one more onCycle before
			// the top of the next pass sees the shutdown.
			if(checkForHalt) requestResume(); // Manifest the request to be handled
			
			return true;
		}
		
		public final void unregister(boolean simulateShutdown) {
			register(_noopListener, simulateShutdown);
		}
		
		public final boolean register(Runner.Listener listener, boolean simulateShutdown) {
			return register(listener, simulateShutdown, false);
		}
		
		public final boolean register(Runner.Listener listener, boolean simulateShutdown, boolean forceResume)
		{
			listener = (listener != null) ? listener : _noopListener;
			// Re-registering the same instance fires nothing and returns false.
			if(_listener == listener) return false;
			
			// The new listener is installed before the old one's onShutdown runs, so the loop's
			// next callback already goes to the new one. onShutdown runs on the caller's thread
			// and is skipped when the old listener is an Option placeholder.
			if(simulateShutdown && !(this._listener instanceof Runner.Listener.Option)) {
				final Runner.Listener previous = this._listener;
				this._listener = listener;
				previous.onShutdown();
			} else {
				this._listener = listener;
			}
			
			// requestResume returns false and does nothing when no halt is pending.
			if(forceResume)
				requestResume();
			
			return true;
		}

		@Override
		public long pausedDurationInNs() {
			return _pausedDurationInNs;
		}

		@Override
		public long pausedDuration(TimeUnit timeUnit) {
			return timeUnit.convert(_pausedDurationInNs, TimeUnit.NANOSECONDS);
		}
		
		////////////////////
		//      Utility
		////////
		public final boolean isHalted() {
			return isHalted(false);
		}
		
		/**
		 * Reports whether a thread is actually parked on the halt semaphore, not whether a halt
		 * was requested. requestHalt() can therefore succeed again until the loop parks.
		 */
		public final boolean isHalted(boolean willBlock) {
			return GuavaWrapper.Monitor.hasRequestedCondition(willBlock, _monitor, _haltSemaphore.hasQueuedThreads());
		}

		public final boolean hasRequestedHalt() {
			return hasRequestedHalt(false);
		}
		
		public final boolean hasRequestedHalt(boolean willBlock) {
			return GuavaWrapper.Monitor.hasRequestedCondition(willBlock, _monitor, _hasRequestedHalt);
		}
		
		public final boolean hasRequestedShutdown() {
			return hasRequestedShutdown(false);
		}

		public final boolean hasRequestedShutdown(boolean willBlock) {
			return GuavaWrapper.Monitor.hasRequestedCondition(willBlock, _monitor, _hasRequestedShutdown.get());
		}

		@Override
		public Thread.State threadState() {
			return this._threadWrapper.state();
		}

		@Override
		public Runner.Listener.STATE state() {
			// NEW or TERMINATED threads report IDLE. Otherwise the halt flag decides, so PAUSED
			// shows as soon as a halt is requested, while isHalted stays false until the loop
			// actually parks.
			return (this.threadState() == Thread.State.NEW || this.threadState() == Thread.State.TERMINATED)
																		? Runner.Listener.STATE.IDLE
																		: this._hasRequestedHalt
																			? Runner.Listener.STATE.PAUSED
																			: Runner.Listener.STATE.RUNNING
					;
		}

		@Override
		public Runner.Listener.STATE targetState() {
			// The shutdown flag wins over the halt flag: a shutdown requested with checkForHalt
			// false while halted reports IDLE.
			return this._hasRequestedShutdown.get()
								? Runner.Listener.STATE.IDLE
								: this._hasRequestedHalt
									? Runner.Listener.STATE.PAUSED
									: Runner.Listener.STATE.RUNNING
					;
		}

		@Override
		public boolean isAliveAndUsable() {
			return this._threadWrapper.isAliveAndUsable();
		}

		@Override
		public boolean isRunning() {
			return this._threadWrapper.isRunning();
		}

		@Override
		public boolean isRunningOrWaiting() {
			return this._threadWrapper.isRunningOrWaiting();
		}
	}
}
