/*
 * Produces nanosecond timestamps for consecutive audio buffers of a fixed byte length. It keeps an
 * elapsed media time that starts at 0 and a system-clock anchor that starts unset at -1. incTsNs
 * advances both by one buffer period, and each update method shifts one clock by the change
 * applied to the other. The first advance of an unset anchor seeds it from System.nanoTime. clear
 * returns both to their starting values but keeps the period.
 */
package com.obmevan.cattura_media_commons.vos.audio;

import com.obmevan.cattura_commons.interfaces.IClearable;
import com.obmevan.share.media.commons.MediaData;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

@Deprecated
@SuppressWarnings("deprecation")
public final class TimestampGenerator implements IClearable {

    private static final Logger LOGGER = Logger.getLogger(TimestampGenerator.class.getName());

    private Logger _logger = LOGGER;
    private boolean _isDebug = false;

    private final int _outLenB;
    private long _elapsedTsNs = 0;
    private final long _periodNs, _periodMs;
    private long _sysTsNs=-1;

    public TimestampGenerator(final int $outLenB, final AudioFormat $fmt) {

        _outLenB = $outLenB;
        _periodNs = MediaData.Utils.Audio.bytesToNs(_outLenB, $fmt);
        // Integer division truncates, so a period of 5,804,988 ns gives 5 ms.
        _periodMs = _periodNs/1000000;

        if(_isDebug) {
            _logger.log(Level.INFO, "Calc time period (bytes to sec):: buff_to_read:{0}, Ns:{1}", new Object[]{_outLenB, _periodNs});
        }
    }

    public long incTsNs() {
        return incTsNsBy(_periodNs);
    }

    public long incTsNsBy(long $amtNs) {
        if(_isDebug) {
            _logger.log(Level.INFO, "Created TS:: size[bytes]:{0}, timestamp[Ns]:{1}", new Object[]{_outLenB, _elapsedTsNs});
        }
        _elapsedTsNs += $amtNs;
        incSysTsNs($amtNs);
        return _elapsedTsNs;
    }

    public void updatePrevSystemTsNs(long $sysTsNs) {
        if ($sysTsNs <= 0) {
            return;
        }
        // The first valid system time only sets the anchor. Later ones move elapsed time by the
        // same delta, clamped at 0. For example, an elapsed time of 2,000,000 with the clock
        // moving back 3,000,000 ends at 0.
        final long diffNs = isSystemTsSet() ? $sysTsNs - _sysTsNs : 0;
        _sysTsNs = $sysTsNs;
        _elapsedTsNs += diffNs;
        _elapsedTsNs = Math.max(0, _elapsedTsNs);
    }

    public long prevSystemTsNs() {
        return _sysTsNs;
    }

    public long prevElapsedTsNs() {
        return _elapsedTsNs;
    }

    public void updatePrevElapsedTsNs(final long $elapsedTsNs) {
        if ($elapsedTsNs < 0) {
            return;
        }
        // The system anchor follows the elapsed change: moving elapsed time from 10 ms to 15 ms
        // adds 5 ms to the anchor. If the anchor is unset, it is seeded from System.nanoTime
        // instead.
        final long diffNs = $elapsedTsNs - _elapsedTsNs;
        _elapsedTsNs = $elapsedTsNs;
        incSysTsNs(diffNs);
    }

    @Override
    public void clear() {
        _elapsedTsNs = 0;
        _sysTsNs=-1;
    }

    public void setLogger(Logger $logger) {
        _logger = $logger;
    }

    public void setDebug(final boolean $isDebug) {
        _isDebug = $isDebug;
    }

    public long periodMs() {
        return _periodMs;
    }

    public long periodNs() {
        return _periodNs;
    }


    //
    // PRIVATE METHODS
    //

    private void incSysTsNs(final long $amtNs) {
        if (isSystemTsSet()) {
            _sysTsNs += $amtNs;
        } else {
            _sysTsNs = System.nanoTime();
        }
    }

    private boolean isElapsedTsSet() {
        return _elapsedTsNs <= 0;
    }

    private boolean isSystemTsSet() {
        return _sysTsNs != -1;
    }
}
