/*
 * Builds the MongoDB client from properties under the mongodb prefix and registers the
 * error-wrapping JsureMongoClient as the MongoOperations bean. The database name is not part of
 * the connection URI and is passed to the template instead.
 */
package com.solnoza.wschat.config.mongo;

import com.solnoza.wschat.clients.JsureMongoClient;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoOperations;

@Configuration
@ConfigurationProperties(prefix = "mongodb")
@Getter
@Setter
public class MongoConfiguration {

    private String host;
    private String port;
    private String username;
    private String password;
    private String database;

    @Bean
    MongoClient mongoClient() {

        // Credentials are URL-encoded so characters like '@' or ':' cannot split the URI; for
        // example, password p@ss becomes p%40ss. Host and port are inserted unchanged.
        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString("mongodb://" + URLEncoder.encode(username, StandardCharsets.UTF_8) + ":" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "@" + host + ":" + port))
                .applyToSocketSettings(builder -> {
                    builder.connectTimeout(3, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS);
                })
                .applyToClusterSettings(builder -> {
                    // A 1.5 second server-selection limit makes operations, including the watchdog
                    // ping, fail quickly when no server is reachable, while reads on an open
                    // connection may wait up to 10 seconds.
                    builder.serverSelectionTimeout(1500,TimeUnit.MILLISECONDS);
                })
                .build();

        return MongoClients.create(settings);
    }

    @Bean
    MongoOperations jsureMongoClient(MongoClient mongoClient) {
        return new JsureMongoClient(mongoClient, database);
    }
}
