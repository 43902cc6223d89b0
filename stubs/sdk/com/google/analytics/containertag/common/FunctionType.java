// Stand-in for the tag manager's function names (com.google.analytics.containertag.common.FunctionType).
package com.google.analytics.containertag.common;

public enum FunctionType {
    GTM_VERSION
}
