package com.dranenor.speedtestengine;

public class PersistentIdFactory
{
    public static PersistentId create()
    {
        // Each call builds a new PersistentId over fresh DefaultSettings; ids agree only because
        // they share one stored entry.
        return new PersistentId(new DefaultSettings(), storageKey);
    }


    // Key used to encode the stored id
    private static final String storageKey = "STORAGE_KEY_PLACEHOLDER";

}
