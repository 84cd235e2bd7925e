// Stand-in for the brpc server: hands on to com.baidu:brpc-java's RpcServer.
package io.brpc.server;

public class RpcServer extends com.baidu.brpc.server.RpcServer {

    public RpcServer(int port, RpcServerOptions options) {
        super(port, options);
    }
}
