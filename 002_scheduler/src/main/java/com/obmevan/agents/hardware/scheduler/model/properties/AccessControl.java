package com.obmevan.agents.hardware.scheduler.model.properties;

/**
 * Access control constants.
 */
public class AccessControl
{
    /**
     * Role to access the Scheduler's resources.
     */
    public static final String SCHEDULER_ROLE = "SCHEDULER";

    /**
     * The permission to manage events.
     */
    public static final String SCHEDULE_PERMISSION = "schedule";
}
