// Stand-in for the tag manager's value type (com.google.analytics.midtier.proto.containertag.TypeSystem):
// a Value holds its string.
package com.google.analytics.midtier.proto.containertag;

public class TypeSystem {
    public static class Value {
        private final String string;

        public Value(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
