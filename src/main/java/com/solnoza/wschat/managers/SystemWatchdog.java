/*
 * Contract for periodic tasks the watchdog manager schedules, ordered by their Phased phase.
 */
package com.solnoza.wschat.managers;

import java.util.concurrent.TimeUnit;

import org.springframework.context.Phased;

public interface SystemWatchdog extends Phased {

    void watch();

    TimeUnit watchdogTimeUnit();

    Long watchdogFixedDelay();
}
