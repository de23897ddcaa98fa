package com.ralnetra.conf;

/**
 * How a diff iteration goes on after an element.
 */
public enum DiffIterateResultFlag {
    /**
     * ITER_STOP is also the answer sent when a handler throws.
     */
    ITER_STOP,
    ITER_RECURSE,
    ITER_CONTINUE
}
