// Stand-in for the host's com.mojang.renderpearl.api.pipeline.CompareOp.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    GREATER_THAN_OR_EQUAL
}
