package com.zalmevel.common.async.consumer.bean.listener;

/**
 * Stand-in for the platform's listener answer: whether the message was consumed.
 */
public class AsyncListenerResultBean {

    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
