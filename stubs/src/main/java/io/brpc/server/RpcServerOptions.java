// Stand-in for the brpc server options: com.baidu:brpc-java's RpcServerOptions.
package io.brpc.server;

public class RpcServerOptions extends com.baidu.brpc.server.RpcServerOptions {
}
