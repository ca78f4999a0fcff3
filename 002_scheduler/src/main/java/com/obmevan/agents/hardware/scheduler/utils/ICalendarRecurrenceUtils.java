package com.obmevan.agents.hardware.scheduler.utils;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;

/**
 * Handles serialization and deserialization of ICalendar Recurrence Rules
 *
 */
public class ICalendarRecurrenceUtils {
  /**
   * An instance of the RecurrenceRuleScribe. Provides the {@link RecurrenceRuleScribe#writeText(RecurrenceRule, WriteContext)} and
   * {@link RecurrenceRuleScribe#parseText(String, ICalDataType, ICalParameters, ParseContext)} methods, which transcribe between
   * text and {@link RecurrenceRule} objects.
   */
  private static final RecurrenceRuleScribe RECURRENCE_SCRIBE = new RecurrenceRuleScribe();

  /**
   * An instance of {@link WriteContext} to be used as the second argument to
   * {@link RecurrenceRuleScribe#writeText(RecurrenceRule, WriteContext)}
   */
  private static final WriteContext WRITE_CONTEXT = new WriteContext(ICalVersion.V2_0, null, null);

  /**
   * An instance of {@link ICalParameters} to be used as the third argument to
   * {@link RecurrenceRuleScribe#parseText(String, ICalDataType, ICalParameters, ParseContext)}
   */
  private static final ICalParameters ICAL_PARAMETERS = new ICalParameters();

  /**
   * Serialized a RecurrenceRule to String.
   * @param recurrence the recurrence rule
   * @return The serialized String
   */
  public static String toString(Recurrence recurrence) {
    // The Recurrence is wrapped in a RecurrenceRule property because the scribe writes properties,
    // not bare values. WRITE_CONTEXT fixes the output to iCalendar 2.0 syntax.
    return RECURRENCE_SCRIBE.writeText(new RecurrenceRule(recurrence), WRITE_CONTEXT);
  }

  /**
   * Deserialized a RecurrenceRule.
   * @param string the serialized rule
   * @return The recurrence
   */
  public static Recurrence fromString(String string) {
    // This accepts the text produced by toString. RECUR tells the scribe to read recurrence-rule
    // syntax, and getValue unwraps the property back to the Recurrence.
    return ((RecurrenceRule) RECURRENCE_SCRIBE.parseText(string, ICalDataType.RECUR, ICAL_PARAMETERS, new ParseContext())).getValue();
  }
}
