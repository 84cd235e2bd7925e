// Stand-in for the brpc load-balance types: ids of com.baidu:brpc-java's LoadBalanceStrategy.
package io.brpc.client.loadbalance;

import com.baidu.brpc.loadbalance.LoadBalanceStrategy;

public enum LoadBalanceType {
    WEIGHT(LoadBalanceStrategy.LOAD_BALANCE_WEIGHT);

    private final int id;

    LoadBalanceType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
