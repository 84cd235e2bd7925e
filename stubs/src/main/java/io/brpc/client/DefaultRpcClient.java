// Stand-in for the default brpc client: the RpcClient stand-in, which hands on to com.baidu:brpc-java.
package io.brpc.client;

public class DefaultRpcClient extends RpcClient {

    public DefaultRpcClient(String serverEndpoints, RpcClientOptions options) {
        super(serverEndpoints, options);
    }
}
