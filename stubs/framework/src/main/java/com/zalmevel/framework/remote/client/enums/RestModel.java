package com.zalmevel.framework.remote.client.enums;

/**
 * Stand-in for the platform's call models; route rules of REST_RPC apply to RPC calls.
 */
public enum RestModel {
    REST_RPC
}
