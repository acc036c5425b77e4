package com.zalmevel.common.async.producer.client;

import com.alibaba.fastjson.JSON;
import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.consumer.anno.method.AsyncListener;
import com.zalmevel.common.async.consumer.container.AsyncContainer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the platform's message client, in this JVM. broadCast hands a copy of the message,
 * as it would arrive over the wire, to every {@link AsyncListener} method of its topic in this
 * application when the topic is subscribed; send keeps and logs the message on its queue, whose
 * consumer is the publishkit server.
 */
@Component
public class AsyncClient implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AsyncClient.class);

    private final Map<String, List<Consumer<AsyncBean<?>>>> listeners = new ConcurrentHashMap<>();

    private final Map<String, List<AsyncBean<?>>> queues = new ConcurrentHashMap<>();

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        ReflectionUtils.doWithMethods(AopUtils.getTargetClass(bean), method -> {
            String topic = method.getAnnotation(AsyncListener.class).topic();
            listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(message -> deliver(bean, method, message));
        }, method -> method.isAnnotationPresent(AsyncListener.class));
        return bean;
    }

    public void broadCast(AsyncBean<?> asyncBean) {
        if (!AsyncContainer.isSubscribed(asyncBean.getTopic())) {
            logger.warn("topic {} has no subscription", asyncBean.getTopic());
            return;
        }
        listeners.getOrDefault(asyncBean.getTopic(), Collections.emptyList()).forEach(listener -> listener.accept(asyncBean));
    }

    public void send(AsyncBean<?> asyncBean) {
        logger.info("queue {}: {}", asyncBean.getQueue(), JSON.toJSONString(asyncBean.getMessage()));
        queues.computeIfAbsent(asyncBean.getQueue(), q -> new CopyOnWriteArrayList<>()).add(asyncBean);
    }

    public List<AsyncBean<?>> getQueue(String queue) {
        return queues.getOrDefault(queue, Collections.emptyList());
    }

    private void deliver(Object bean, Method method, AsyncBean<?> asyncBean) {
        Object copy = JSON.parseObject(JSON.toJSONString(asyncBean), method.getGenericParameterTypes()[0]);
        ReflectionUtils.makeAccessible(method);
        ReflectionUtils.invokeMethod(method, bean, copy);
    }
}
