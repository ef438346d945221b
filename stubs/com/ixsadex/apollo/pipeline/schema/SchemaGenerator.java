package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.lang.reflect.Field;

/** Stands in for the host platform's schema generator: reads the @SchemaProperty fields of a class. */
public class SchemaGenerator {

    /**
     * The properties of the class's own fields first, then those of each superclass.
     */
    public static ObjectType processObject(Class<?> clazz) {
        ObjectType objectType = new ObjectType();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                SchemaProperty annotation = field.getAnnotation(SchemaProperty.class);
                if (annotation == null) {
                    continue;
                }
                ObjectType.Property property = new ObjectType.Property();
                property.name = annotation.name();
                property.type = typeOf(field.getType());
                property.title = annotation.title();
                property.description = annotation.description();
                property.defaultValue = annotation.defaultValue().isEmpty() ? null : annotation.defaultValue();
                property.hints = annotation.hints();
                objectType.properties.add(property);
            }
        }
        return objectType;
    }

    private static String typeOf(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) return "boolean";
        if (Number.class.isAssignableFrom(type) || type.isPrimitive()) return "integer";
        return type.isArray() ? "array" : "string";
    }
}
