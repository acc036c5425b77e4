/*
 * Turns method calls on a Java interface into REST RPC requests through a JDK dynamic proxy.
 * create wraps call settings, the interface and a RestRpcClient in a handler, and getProxy returns
 * an implementation of the interface backed by that handler. Each call goes from invoke to
 * doInvokeV2, which builds a RestRpcEntity carrying group, optional version, method name,
 * interface name and an app-id header, and passes it with the Method and arguments to
 * RestRpcClient.invoke. doInvokeV1 with getRestRpcParams instead builds a JSON request by hand,
 * with parameter type names resolved by getRestParameterTypes.
 */
package com.zalmevel.publishkit.api.util;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.publishkit.annotation.ParamType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * rest 实现 rpc 功能 的 动态代理
 *
 */
public class RpcClientProxy<T> implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(RpcClientProxy.class);

    /**
     * Per-proxy call settings (app id, group, version, parameter mode, optional fixed parameter
     * types). They are read on every call, so replacing them through the setter affects proxies
     * already created.
     */
    private RpcClientProxyDto rpcClientProxyDto ;

    private Class<T> proxyInterface;

    private RestRpcClient restRpcClient;


    /**
     * Private, so instances come only from create.
     */
    private RpcClientProxy(RpcClientProxyDto rpcClientProxyDto, Class<T> proxyInterface, RestRpcClient restRpcClient) {
        this.rpcClientProxyDto = rpcClientProxyDto ;
        this.restRpcClient = restRpcClient;
        this.proxyInterface = proxyInterface ;
    }

    public static <T> RpcClientProxy<T> create(RpcClientProxyDto rpcClientProxyDto, Class<T> proxyInterface, RestRpcClient restRpcClient){
        return new RpcClientProxy<T>(rpcClientProxyDto, proxyInterface, restRpcClient) ;
    }


    public T getProxy(){
        // Unchecked cast; the proxy uses the interface's class loader and implements only that
        // interface. Each call makes a new proxy object, but every such object shares this handler
        // and its fields.
        return (T)Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[]{proxyInterface},this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args){
        // The JDK proxy routes every interface method here, and also equals, hashCode and toString
        // called on the proxy, so those become remote calls too.
        return doInvokeV2(proxy, method, args);
    }


    /**
     * 服务端要修改 controller 方法的调用。 传入参数为：
     *      @Param RestRpcEntity
     *      @Param Object[]
     * @param proxy
     * @param method
     * @param args
     * @return
     */
    private Object doInvokeV2(Object proxy, Method method, Object[] args){
        RestRpcEntity restRpcEntity = getRestRpcEntity(method);
        // The Method and the raw arguments go to RestRpcClient.invoke unchanged; this path does no
        // argument conversion or result parsing of its own.
        return this.restRpcClient.invoke(restRpcEntity, method, args);
    }


    /**
     * 获取请求体
     *
     * @param method
     * @return
     */
    private RestRpcEntity getRestRpcEntity(Method method) {
        RpcClientProxyDto rpcClientProxyDto = this.getRpcClientProxyDto();

        HttpHeaders headers = new HttpHeaders();
        // The header is always sent; a null app id becomes an empty string rather than being left
        // out.
        if (null == rpcClientProxyDto.getAppId()) {
            headers.set("publishkit-runtime-context-appId" ,
                    "");
        } else {
            headers.set("publishkit-runtime-context-appId" ,
                    rpcClientProxyDto.getAppId());
        }

        // Headers and entity are new on each call, so no request data carries over between calls.
        RestRpcEntity restRpcEntity = new RestRpcEntity();
        restRpcEntity.setGroup(rpcClientProxyDto.getGroup());

        // 版本
        if (null != rpcClientProxyDto.getVersion()) {
            // With no version configured, the entity keeps its own default.
            restRpcEntity.setVersion(rpcClientProxyDto.getVersion());
        }

        restRpcEntity.setMethodName(method.getName());
        // The service is the fully qualified interface name, and the method is identified by its
        // name alone.
        restRpcEntity.setService(proxyInterface.getName());
        restRpcEntity.setHeaders(headers);
        return restRpcEntity;
    }


    /**
     *
     * @param proxy
     * @param method
     * @param args
     * @return
     */
    private Object doInvokeV1(Object proxy, Method method, Object[] args){

        RpcClientProxyDto rpcClientProxyDto = this.getRpcClientProxyDto();
        RestRpcParams restRpcParams = this.getRestRpcParams(method, args);

        HttpHeaders headers = new HttpHeaders();
        // Unlike doInvokeV2, the app id goes into the header as it is, with no empty-string
        // substitute for null.
        headers.set("publishkit-runtime-context-appId" , rpcClientProxyDto.getAppId());
        // Headers and parameters are serialized for the log only when info logging is enabled.
        if(log.isInfoEnabled()) {
            log.info("publishKitRuntime rpc invoke: headers: " + JSON.toJSONString(headers) +
                    " restRpcParams: " +
                    JSON.toJSONString(restRpcParams));
        }
        String result = this.restRpcClient.doInvoke(JSON.toJSONString(restRpcParams), headers);

        // fastjson parses the string reply into the method's generic return type, so a
        // parameterized type such as a List of some class keeps its element type.
        return JSON.parseObject(result, method.getGenericReturnType());
    }


    /**
     * 获取请求参数
     * @param method
     * @param args
     * @return
     */
    private RestRpcParams getRestRpcParams(Method method, Object[] args){
        RpcClientProxyDto rpcClientProxyDto = this.getRpcClientProxyDto();
        RestRpcParams restRpcParams = new RestRpcParams();
        restRpcParams.setGroup(rpcClientProxyDto.getGroup());
        if(null != rpcClientProxyDto.getVersion()) {
            restRpcParams.setVersion(rpcClientProxyDto.getVersion());
        }
        restRpcParams.setMethodName(method.getName());
        restRpcParams.setServiceName(proxyInterface.getName());

        String[] restParameterTypes = getRestParameterTypes(method, rpcClientProxyDto);
        // With no parameter types, arguments are never set, so the request carries only group,
        // version, method name and service name.
        if(restParameterTypes.length == 0){
            return restRpcParams;
        }
        restRpcParams.setRestParameterTypes(restParameterTypes);

        // simple sends the argument objects as they are; complex first converts each one to a JSON
        // map. A mode that neither case handles leaves the arguments unset.
        switch (rpcClientProxyDto.getParamMode()){
            case simple:{
                restRpcParams.setRestArguments(args);
                break;
            }
            case complex:{
                List<Object> params = new ArrayList<>();
                for(Object arg : args){
                    params.add(JsonConverter.toJsonMap(arg));
                }
                restRpcParams.setRestArguments(params.toArray());
                break;
            }
        }
        return restRpcParams;
    }


    /**
     * getRestParameterTypes 获取类全路径名。 如果 paramType 注解存在。 则拼接为  ParamType 的 value 值
     * @param method Method
     * @param rpcClientProxyDto RpcClientProxyDto
     * @return String[]
     */
    public static String[] getRestParameterTypes(Method method,  RpcClientProxyDto rpcClientProxyDto) {
        // 判断用户是否自定义了 restParameterTypes 。 如果为空。则使用默认
        if(rpcClientProxyDto.getRestParameterTypes() != null && rpcClientProxyDto.getRestParameterTypes().length >0){
            // Types fixed in the settings win for every method on this proxy, whatever that
            // method's own parameters are.
            return rpcClientProxyDto.getRestParameterTypes();
        }
        // 获取方法的所有参数类型
        Class<?>[] parameterTypes = method.getParameterTypes();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        List<String> classPaths = new ArrayList<>();
        // One name per parameter, in order. Example: for foo(String s, @ParamType("a.b.Dto") Map
        // m) the result is ["java.lang.String", "a.b.Dto"]; an array parameter gives the
        // Class.getName form, such as "[Ljava.lang.String;".
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            Annotation[] annotations = parameterAnnotations[i];

            //  寻找 @ParamType 注解实例
            ParamType paramTypeAnnotation = findParamTypeAnnotation(annotations);
            // An empty @ParamType value is ignored, and the declared type is used.
            if (paramTypeAnnotation != null && !paramTypeAnnotation.value().isEmpty()) {
                String fullClassName = paramTypeAnnotation.value();
                classPaths.add(fullClassName);
                continue;
            }
            classPaths.add(parameterType.getName());
        }
        return classPaths.toArray(new String[0]);
    }

    /**
     * 遍历注解数组，寻找 @ParamType 注解实例
     * @param annotations Annotation[]
     * @return ParamType
     */
    private static ParamType findParamTypeAnnotation(Annotation[] annotations) {
        // Returns the first @ParamType found, or null when the parameter has none.
        for (Annotation annotation : annotations) {
            if (annotation instanceof ParamType) {
                return (ParamType) annotation;
            }
        }
        return null;
    }


    public RpcClientProxyDto getRpcClientProxyDto() {
        return this.rpcClientProxyDto;
    }

    public Class<T> getProxyInterface() {
        return this.proxyInterface;
    }

    public RestRpcClient getRestRpcClient() {
        return this.restRpcClient;
    }

    /**
     * Setters change the handler in place, and equals and hashCode read the same three fields, so
     * changing one while the handler is a key in a hash collection leaves it under its old hash.
     */
    public void setRpcClientProxyDto(final RpcClientProxyDto rpcClientProxyDto) {
        this.rpcClientProxyDto = rpcClientProxyDto;
    }

    public void setProxyInterface(final Class<T> proxyInterface) {
        this.proxyInterface = proxyInterface;
    }

    public void setRestRpcClient(final RestRpcClient restRpcClient) {
        this.restRpcClient = restRpcClient;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RpcClientProxy)) return false;
        final RpcClientProxy<?> other = (RpcClientProxy<?>) o;
        // canEqual lets a subclass decline equality, which keeps the comparison symmetric.
        if (!other.canEqual(this)) return false;
        final Object thisRpcClientProxyDto = this.getRpcClientProxyDto();
        final Object otherRpcClientProxyDto = other.getRpcClientProxyDto();
        if (thisRpcClientProxyDto == null ? otherRpcClientProxyDto != null : !thisRpcClientProxyDto.equals(otherRpcClientProxyDto))
            return false;
        final Object thisProxyInterface = this.getProxyInterface();
        final Object otherProxyInterface = other.getProxyInterface();
        if (thisProxyInterface == null ? otherProxyInterface != null : !thisProxyInterface.equals(otherProxyInterface))
            return false;
        final Object thisRestRpcClient = this.getRestRpcClient();
        final Object otherRestRpcClient = other.getRestRpcClient();
        if (thisRestRpcClient == null ? otherRestRpcClient != null : !thisRestRpcClient.equals(otherRestRpcClient))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof RpcClientProxy;
    }

    @Override
    public int hashCode() {
        // For each field, the running total is multiplied by 59 and then gets the field's hashCode
        // added, or 43 when the field is null.
        final int PRIME = 59;
        int result = 1;
        final Object rpcClientProxyDto = this.getRpcClientProxyDto();
        result = result * PRIME + (rpcClientProxyDto == null ? 43 : rpcClientProxyDto.hashCode());
        final Object proxyInterface = this.getProxyInterface();
        result = result * PRIME + (proxyInterface == null ? 43 : proxyInterface.hashCode());
        final Object restRpcClient = this.getRestRpcClient();
        result = result * PRIME + (restRpcClient == null ? 43 : restRpcClient.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RpcClientProxy(rpcClientProxyDto=" + this.getRpcClientProxyDto() + ", proxyInterface=" + this.getProxyInterface() + ", restRpcClient=" + this.getRestRpcClient() + ")";
    }
}
