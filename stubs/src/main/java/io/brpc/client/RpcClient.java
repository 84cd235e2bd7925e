// Stand-in for the brpc client of the brpc framework this code was written against: hands on to
// com.baidu:brpc-java's RpcClient. A plain "host:port" endpoint becomes "list://host:port".
package io.brpc.client;

public class RpcClient extends com.baidu.brpc.client.RpcClient {

    public RpcClient(String serverEndpoints, RpcClientOptions options) {
        super(serverEndpoints.contains("://") ? serverEndpoints : "list://" + serverEndpoints, options);
    }
}
