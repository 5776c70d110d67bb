/*
 * Stores a key label as ISO-8859-1 bytes, one byte per character, so characters above U+00FF
 * become '?'. The getter hands out a copy, so the stored label cannot be changed.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

/**
 * Names a key by its label in the coprocessor's key data set.
 */
public class KeyLabelKeySpec implements KeySpec
{
    private final byte[] labelBytes;

    public KeyLabelKeySpec(String label)
    {
        this.labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] getLabelBytes()
    {
        return labelBytes.clone();
    }
}
