/*
 * Run states; success, failed and checkNotPass are the ends tests assert.
 */
package com.zalmevel.publishkit.entity;

public enum ExeStatus {
    start,
    running,
    success,
    failed,
    checkNotPass
}
