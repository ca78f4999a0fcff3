package com.obmevan.agents.hardware.scheduler.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Handles transformations between {@link Date} and {@link LocalDateTime}
 *
 */
public class DateTimeUtils {
  /**
   * Converts a {@link Date} to a {@link LocalDateTime} in the system default time zone
   * @param date Date and time
   * @return LocalDateTime in the system default time zone
   */
  public static LocalDateTime dateToLocalDateTime(Date date) {
    // Date holds only epoch milliseconds, so the wall-clock result depends on the JVM's default
    // zone. A null date throws NullPointerException.
    return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
  }
}
