package com.zalmevel.example;

import com.zalmevel.configcenter.custom.WeaverConfigCenterPostProcessor;
import com.zalmevel.publishkit.api.config.PublishkitConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.util.FileSystemUtils;

/**
 * The example service on a free port, reading a copy of its config-center folder, with the SDK
 * pointed at the publishkit server stand-in it serves.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ExampleTestBase {

    static final String CONFIG_FOLDER = "target/test-config-center";

    static {
        try {
            FileSystemUtils.copyRecursively(new File("config-center"), new File(CONFIG_FOLDER));
            // a system property, so that a refresh reads the copy too
            System.setProperty(WeaverConfigCenterPostProcessor.FOLDER, CONFIG_FOLDER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @LocalServerPort
    int port;

    @Autowired
    PublishkitConfig publishkitConfig;

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void pointAtThisServer() {
        publishkitConfig.setPublishKitHost("http://localhost:" + port);
    }
}
