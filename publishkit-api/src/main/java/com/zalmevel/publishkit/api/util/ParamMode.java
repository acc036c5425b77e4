/*
 * Enumeration of two parameter modes, simple and complex, with no behavior.
 */
package com.zalmevel.publishkit.api.util;

public enum ParamMode {

    simple,
    complex
}
