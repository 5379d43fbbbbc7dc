/*
 * Enables Spring's processing of @Scheduled methods in this application context.
 */
package com.solnoza.wschat.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@Configuration
public class SchedulingConfig {
}
