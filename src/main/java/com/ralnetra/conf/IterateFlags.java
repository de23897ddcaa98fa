package com.ralnetra.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Diff iterate flags that a handler asks for on its methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IterateFlags {
    /**
     * Runtime retention lets the flags be read by reflection.
     */
    DiffIterateFlags[] flags();
}
