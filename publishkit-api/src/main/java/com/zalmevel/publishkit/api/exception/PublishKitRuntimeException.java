package com.zalmevel.publishkit.api.exception;

/**
 * A publishkit failure with a code and a detail beside the message.
 */
public class PublishKitRuntimeException extends RuntimeException {

    private final int code;

    private final String detail;

    public PublishKitRuntimeException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
