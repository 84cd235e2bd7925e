// Stand-in for the brpc client options: com.baidu:brpc-java's RpcClientOptions (protocol type 1 is baidu_std).
package io.brpc.client;

public class RpcClientOptions extends com.baidu.brpc.client.RpcClientOptions {
}
