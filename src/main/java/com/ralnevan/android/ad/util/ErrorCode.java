/*
 * Failure reasons that AdError carries to callbacks.
 */
package com.ralnevan.android.ad.util;

public enum ErrorCode
{
    SERVER_ERROR,
    SERVER_UNEXPECTED_RESPONSE,
    BAD_REQUEST
}
