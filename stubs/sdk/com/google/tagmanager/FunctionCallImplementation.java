// Stand-in for the tag manager's base of a macro (com.google.tagmanager.FunctionCallImplementation).
package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

abstract class FunctionCallImplementation {
    final String functionId;

    FunctionCallImplementation(String functionId) {
        this.functionId = functionId;
    }

    public abstract TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters);

    public abstract boolean isCacheable();
}
