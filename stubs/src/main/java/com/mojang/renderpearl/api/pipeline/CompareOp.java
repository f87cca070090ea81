// Stand-in for the host's com.mojang.renderpearl.api.pipeline.CompareOp.
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}
