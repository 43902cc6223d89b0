// Stand-in for the tag manager's value conversions (com.google.tagmanager.Types).
package com.google.tagmanager;

import com.google.analytics.midtier.proto.containertag.TypeSystem;

class Types {
    public static TypeSystem.Value objectToValue(Object o) {
        // Every object becomes its String.valueOf text here, whereas the library keeps the
        // object's type.
        return new TypeSystem.Value(String.valueOf(o));
    }
}
