/*
 * Carries one error report: app name, method, title, group key and message, as a Serializable
 * bean. Method, title and group key can only be set through the five-argument constructor, while
 * app name and message also have setters.
 */
package com.zalmevel.publishkit.api.entry;

import java.io.Serializable;

/**
 * An error reported to the publishkit server's logger.
 */
public class ErrorBean implements Serializable {

    private String appName;

    private String method;

    private String title;

    private String groupKey;

    private String message;

    /**
     * Leaves every field null; method, title and group key then stay null for good.
     */
    public ErrorBean() {
    }

    public ErrorBean(String appName, String method, String title, String groupKey, String message) {
        this.appName = appName;
        this.method = method;
        this.title = title;
        this.groupKey = groupKey;
        this.message = message;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMethod() {
        return method;
    }

    public String getTitle() {
        return title;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
