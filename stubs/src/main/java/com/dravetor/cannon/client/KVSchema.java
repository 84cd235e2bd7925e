// Stand-in for the key-value store client's schema type; the predictor only carries it.
package com.dravetor.cannon.client;

public class KVSchema {
}
