// Stand-in for the services' status: a code and a message.
package com.google.android.gms.common.api;

public final class Status implements w {
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Status(" + code + ", " + message + ")";
    }
}
