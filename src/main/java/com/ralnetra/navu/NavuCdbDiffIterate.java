package com.ralnetra.navu;

/**
 * Interface for subscriber callback
 **/
public interface NavuCdbDiffIterate {
}
