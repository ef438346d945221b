package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stands in for the host platform's schema annotations. */
public class Annotations {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SchemaProperty {
        String name();
        String title() default "";
        String description() default "";
        String defaultValue() default "";
        String[] hints() default {};
    }
}
