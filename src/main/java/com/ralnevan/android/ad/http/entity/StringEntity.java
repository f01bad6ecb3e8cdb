/*
 * Encodes the text once, at construction; getContent hands out that same array, so changing it
 * changes what is sent.
 */
package com.ralnevan.android.ad.http.entity;

import java.io.UnsupportedEncodingException;

/**
 * A request body: the UTF-8 bytes of a string.
 */
public final class StringEntity
{

    private final byte[] content;

    public StringEntity(String text) throws UnsupportedEncodingException
    {
        content = text.getBytes("UTF-8");
    }

    public final byte[] getContent()
    {
        return content;
    }

}
