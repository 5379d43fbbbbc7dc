/*
 * Starts the Spring Boot application, scanning this package and its subpackages for configuration,
 * controllers and services.
 */
package com.solnoza.wschat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WsChatApplication {

	public static void main(String[] args) {
		SpringApplication.run(WsChatApplication.class, args);
	}

}
