package com.zalmevel.configcenter.custom;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Stand-in for the config-center client: the config-center server is replaced by the folder that
 * {@code weaver.configcenter.folder} names. Every class under com.zalmevel annotated with
 * {@link WeaverConfigCenter} has each of its dataIds read from that folder and added as a property
 * source. spring-cloud-context's refresh runs this again, so edited files reach the environment.
 */
public class WeaverConfigCenterPostProcessor implements EnvironmentPostProcessor {

    public static final String FOLDER = "weaver.configcenter.folder";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String folder = environment.getProperty(FOLDER);
        if (folder == null) {
            return;
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment);
        scanner.addIncludeFilter(new AnnotationTypeFilter(WeaverConfigCenter.class));
        MutablePropertySources sources = environment.getPropertySources();
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.zalmevel")) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader());
            for (WeaverConfigCenter.ConfigProperty property : type.getAnnotation(WeaverConfigCenter.class).sources()) {
                String name = "weaverConfigCenter:" + property.dataId();
                File file = new File(folder, property.dataId());
                if (!file.isFile()) {
                    continue;
                }
                try {
                    ResourcePropertySource source = new ResourcePropertySource(name, new FileSystemResource(file));
                    if (sources.contains(name)) {
                        sources.replace(name, source);
                    } else {
                        sources.addLast(source);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
