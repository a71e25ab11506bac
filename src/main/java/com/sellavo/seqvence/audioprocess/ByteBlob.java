package com.sellavo.seqvence.audioprocess;

/**
 * Holds a copy of a tagged native state blob, filled by NativeApi.
 */
public class ByteBlob {
    public byte[] bytes;
}
