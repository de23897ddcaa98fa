package com.ralnetra.conf;

/**
 * Marks the callbacks that a diff iteration calls once per changed element.
 */
public interface ConfIterate {
}
