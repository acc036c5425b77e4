package com.zalmevel.publishkit.api.entry;

/**
 * The route groups an app without a server group falls back to.
 */
public enum RouteGroupEnum {
    PUBLIC,
    LOCAL
}
