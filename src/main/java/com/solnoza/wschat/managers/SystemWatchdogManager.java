/*
 * Finds every SystemWatchdog bean once the manager's properties are set, validates their schedules
 * and runs each on a shared scheduled pool with one thread per watchdog. Watchdogs are sorted by
 * phase, all checked first and only then scheduled with no initial delay. A single invalid
 * watchdog therefore stops all of them from starting. The pool is shut down when the bean is
 * destroyed.
 */
package com.solnoza.wschat.managers;

import com.solnoza.wschat.exceptions.WatchdogException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.Phased;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@RequiredArgsConstructor
@Component
public class SystemWatchdogManager implements InitializingBean, DisposableBean {

    private ScheduledExecutorService scheduler;

    private Map<String, SystemWatchdog> instances;

    private final ApplicationContext applicationContext;

    public void initializeWatchdogs() {
        // Phase sets only the submission order: the phase 2 watchdog is submitted before the phase
        // 3 one, and with a thread each they then run side by side.
        List<SystemWatchdog> watchdogs = instances.values().stream().sorted(Comparator.comparing(Phased::getPhase)).toList();

        checkWatchdogs(watchdogs);

        watchdogs.forEach(watchdog -> {
            scheduler.scheduleWithFixedDelay(watchdog::watch, 0, watchdog.watchdogFixedDelay(), watchdog.watchdogTimeUnit());
            log.info("System watchdog [{}] started", watchdog.getClass().getSimpleName());
        });
    }

    private static void checkWatchdogs(List<SystemWatchdog> watchdogs) {
        watchdogs.forEach(watchdog -> {
                    if (watchdog.watchdogTimeUnit() == null) {
                        throw new WatchdogException(watchdog.getClass().getName() + " time unit cannot be null");
                    }

                    if (watchdog.watchdogFixedDelay() == null) {
                        throw new WatchdogException(watchdog.getClass().getName() + " fixed delay cannot be null");
                    }

                    // A WatchdogException thrown here escapes afterPropertiesSet, so the bean
                    // fails to initialize.
                    if (watchdog.watchdogFixedDelay() <= 0) {
                        throw new WatchdogException(watchdog.getClass().getName() + " fixed delay must be greater then zero");
                    }
                }
        );
    }

    @Override
    public void afterPropertiesSet() {
        instances = applicationContext.getBeansOfType(SystemWatchdog.class);

        if (!CollectionUtils.isEmpty(instances)) {
            // With no watchdog beans no scheduler is created, which is why destroy checks for
            // null.
            scheduler = Executors.newScheduledThreadPool(instances.size());
            initializeWatchdogs();
        }
    }

    @Override
    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }
}
