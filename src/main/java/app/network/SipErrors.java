/*
 * Maps the engine's SIP error codes to constants, each holding its numeric code and the string
 * resource for its message. fromCode searches the constants in order and falls back to
 * eUnknownError.
 */
package app.network;

import android.content.Context;

import keycollect.MobiCalls.R;

/**
 * Error codes of the engine's SIP connection, with their texts.
 */
public enum SipErrors {
    eNoError(0, R.string.SipErrors_NoError),
    connectionLostError(1, R.string.SipErrors_ConnectionLost),
    eUnknownError(-1, R.string.SipErrors_Unknown);

    private final int code;
    private final int textId;

    SipErrors(int code, int textId) {
        this.code = code;
        this.textId = textId;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without their own constant give eUnknownError.
     */
    public static SipErrors fromCode(int code) {
        for (SipErrors error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return eUnknownError;
    }

    public static String getErrorHeader(SipErrors error, Context context) {
        // For example, connectionLostError gives the header text followed by " (1)".
        return context.getString(R.string.SipErrors_Header) + " (" + error.code + ")";
    }

    public static String getErrorText(SipErrors error, Context context) {
        return context.getString(error.textId);
    }
}
