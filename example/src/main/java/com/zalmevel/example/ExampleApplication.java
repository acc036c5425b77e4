package com.zalmevel.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A service that embeds the SDK; the publishkit server stand-in is served by it too.
 */
@SpringBootApplication(scanBasePackages = "com.zalmevel")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
