package com.zalmevel.framework.rpc.annotation;

import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the platform's reference injection: every {@link RpcReference} field gets a proxy
 * whose calls go through {@link RestRpcClient#invoke}.
 */
@Component
public class RpcReferenceProcessor implements BeanPostProcessor {

    @Autowired
    private ObjectProvider<RestRpcClient> restRpcClient;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        ReflectionUtils.doWithFields(bean.getClass(), field -> {
            RpcReference reference = field.getAnnotation(RpcReference.class);
            Object proxy = Proxy.newProxyInstance(field.getType().getClassLoader(), new Class[]{field.getType()}, (target, method, args) -> {
                RestRpcEntity entity = new RestRpcEntity();
                entity.setGroup(reference.group());
                entity.setService(field.getType().getName());
                entity.setMethodName(method.getName());
                return restRpcClient.getObject().invoke(entity, method, args);
            });
            ReflectionUtils.makeAccessible(field);
            ReflectionUtils.setField(field, bean, proxy);
        }, field -> field.isAnnotationPresent(RpcReference.class));
        return bean;
    }
}
