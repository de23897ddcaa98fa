/*
 * Checks that ConfPath parses a path into a key path with the target first and the root last,
 * prints it back, refuses malformed input, and that schema lookup by path skips keys.
 */
package com.ralnetra.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;

import org.junit.jupiter.api.Test;

class ConfPathTest {
    private static final String SYS = "urn:example:system";

    @Test
    void parsesTargetFirstAndPrintsBack() throws ConfException {
        ConfObject[] kp = new ConfPath("/sys:system/server{10.1.0.0/16}/ip").getKP();
        assertEquals("ip", kp[0].toString());
        assertEquals("{10.1.0.0/16}", kp[1].toString());
        assertTrue(kp[1] instanceof ConfKey);
        assertEquals(SYS, ((ConfTag) kp[3]).getURI());
        assertEquals(SYS.hashCode(), ((ConfTag) kp[0]).getNSHash());
        assertEquals("/sys:system/server{10.1.0.0/16}/ip", new ConfPath(kp).toString());
    }

    @Test
    void printsPrefixWhereTheNamespaceChanges() {
        // uptime lies below system but in another namespace, so it prints its own prefix; server
        // and ip share system's namespace and print none.
        ConfObject[] kp = {new ConfTag("st", "urn:example:status", "uptime"),
                new ConfTag("sys", SYS, "system")};
        assertEquals("/sys:system/st:uptime", new ConfPath(kp).toString());
    }

    @Test
    void refusesUnknownPrefixesAndMalformedPaths() {
        // In turn: an unknown prefix, no prefix, no leading slash, empty, an unclosed key and an
        // empty segment.
        for (String bad : new String[] {"/nope:system", "/system", "sys:system", "",
                "/sys:system/server{www", "/sys:system//ip"})
            assertThrows(ConfException.class, () -> new ConfPath(bad), bad);
    }

    @Test
    void findsSchemaNodesIgnoringKeys() throws ConfException {
        MaapiSchemas schemas = Maapi.getSchemas();
        assertNotNull(schemas.findCSNode(SYS, "/sys:system/server{www}/ip"));
        assertEquals("list", schemas.findCSNode(SYS, "/sys:system/server{www}").getKind());
        assertTrue(schemas.findCSNode("urn:example:status", "/st:status/session{1}/id").isOper());
        // Null for a leaf the schema lacks and for a namespace that does not match the path.
        assertNull(schemas.findCSNode(SYS, "/sys:system/server{www}/port"));
        assertNull(schemas.findCSNode("urn:example:status", "/sys:system"));
    }
}
