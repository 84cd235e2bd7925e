// Stand-in for the table element of the feature platform: only a schema term, a column's name and type.
package com.dravetor.prophet.core.element;

public class Table {

    public static class SchemaTerm {
        private String name;
        private String type;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
