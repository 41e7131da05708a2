// Stand-in for the media runtime SDK (com.quasaza.wasabi), which can't be had: only what the app calls.
package com.quasaza.wasabi;

public class ErrorCodeException extends Exception
{
    private final int mErrorCode;

    public ErrorCodeException(int error_code, String message)
    {
        super(message);
        mErrorCode = error_code;
    }

    public int getErrorCode() { return mErrorCode; }
}
