// Stand-in for the brpc service proxy factory: hands on to com.baidu:brpc-java's BrpcProxy.
package io.brpc.client;

import com.baidu.brpc.client.BrpcProxy;

public class RpcProxy {

    public static <T> T getProxy(RpcClient rpcClient, Class<T> serviceInterface) {
        return BrpcProxy.getProxy(rpcClient, serviceInterface);
    }
}
