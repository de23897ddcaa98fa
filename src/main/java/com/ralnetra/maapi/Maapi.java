package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the data model that the client works with.
 */
public class Maapi {
    /** The model file, looked up on the classpath. */
    private static final String SCHEMA_RESOURCE = "cdb-schema.txt";

    private static MaapiSchemas schemas;

    /**
     * Loads the data model on the first call.
     *
     * @throws ConfException when the model file is missing or malformed
     */
    public static synchronized MaapiSchemas getSchemas() throws ConfException {
        // Synchronized, so concurrent first calls load the model only once.
        if (schemas == null) {
            // A failed load leaves schemas null, so the next call tries again.
            InputStream in = Maapi.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE);
            if (in == null)
                throw new ConfException("No " + SCHEMA_RESOURCE + " on the classpath");
            try {
                schemas = new MaapiSchemas(in);
            } catch (IOException e) {
                throw new ConfException("Could not read " + SCHEMA_RESOURCE, e);
            }
        }
        return schemas;
    }
}
