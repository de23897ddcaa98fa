/*
 * Reads the name and type atoms from an exs type tuple and uses the name as the key.
 */
package com.ralnetra.util;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfETuple;

public class ExsType {
    public String name;
    public String type;
    Object key;

    public ExsType(ConfETuple exs_type) {
        // Positions 1 and 2 must hold atoms, or the cast throws.
        name = ((ConfEAtom)exs_type.elementAt(1)).atomValue();
        type = ((ConfEAtom)exs_type.elementAt(2)).atomValue();
        key = name;
    }

    public String toString() {
        return "ExsType{" + name + "}";
    }
}
