package com.zalmevel.framework.utils;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's config helper bean; nothing of it is called here.
 */
@Component
public class WeaverConfigUtils {
}
