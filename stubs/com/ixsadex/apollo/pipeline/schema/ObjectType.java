package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the host platform's schema of a datasource type: its properties, in order. */
public class ObjectType {
    public final List<Property> properties = new ArrayList<>();

    public static class Property {
        public String name;
        public String type;
        public String title;
        public String description;
        /** null when the property has no default. */
        public String defaultValue;
        public String[] hints;

        @Override
        public String toString() {
            return name + " (" + type + ")" + (defaultValue == null ? "" : " = " + defaultValue) + ": " + title;
        }
    }
}
