/*
 * Defines a macro under the GTM_VERSION function id that ignores its parameters and returns the
 * fixed string "3.0", wrapped as a TypeSystem value by Types.objectToValue.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class GtmVersionMacro extends FunctionCallImplementation {
    private static final String ID = FunctionType.GTM_VERSION.toString();
    private static final String VERSION = "3.0";

    public GtmVersionMacro() {
        super(ID);
    }

    public static String getFunctionId() {
        return ID;
    }

    @Override
    public TypeSystem.Value evaluate(Map<String, TypeSystem.Value> parameters) {
        return Types.objectToValue(VERSION);
    }

    @Override
    public boolean isCacheable() {
        // Caching is harmless because evaluate returns the same constant on every call.
        return true;
    }
}
