/*
 * The two kinds of run an AppFreshRecord records as recordType.
 */
package com.zalmevel.publishkit.entity;

public enum FreshRecordType {
    check,
    checkByController
}
