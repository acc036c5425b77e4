package com.zalmevel.framework.remote.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the platform's shared RestTemplate named cacheRestTemplate; this one calls the URL
 * it is given as it is.
 */
@Configuration
public class CacheRestTemplateConfig {

    @Bean
    public RestTemplate cacheRestTemplate() {
        return new RestTemplate();
    }
}
