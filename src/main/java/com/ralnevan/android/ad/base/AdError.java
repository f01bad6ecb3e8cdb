/*
 * Wraps a single ErrorCode fixed at construction, so a callback can pass one failure reason as an
 * object.
 */
package com.ralnevan.android.ad.base;

import com.ralnevan.android.ad.util.ErrorCode;

/**
 * An error that a callback reports; its ErrorCode tells the errors apart.
 */
public final class AdError
{

    private final ErrorCode errorCode;

    public AdError(ErrorCode errorcode)
    {
        errorCode = errorcode;
    }

    public final ErrorCode getErrorCode()
    {
        return errorCode;
    }

}
