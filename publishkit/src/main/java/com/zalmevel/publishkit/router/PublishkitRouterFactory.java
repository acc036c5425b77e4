/*
 * Dubbo router factory, activated with order 301, that returns a new PublishkitRouterSelector on
 * every getRouter call without reading the URL.
 */
package com.zalmevel.publishkit.router;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.RouterFactory;

@Activate(order = 301)
public class PublishkitRouterFactory implements RouterFactory {

    public static final String NAME = "publishkit";

    @Override
    public Router getRouter(URL url) {
        return new PublishkitRouterSelector();
    }

}
