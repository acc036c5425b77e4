package com.zalmevel.common.async.bean;

/**
 * Stand-in for the platform's message: a payload sent to a topic (broadcast) or a queue.
 */
public class AsyncBean<T> {

    private T message;

    private String topic;

    private String queue;

    public T getMessage() {
        return message;
    }

    public void setMessage(T message) {
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }
}
