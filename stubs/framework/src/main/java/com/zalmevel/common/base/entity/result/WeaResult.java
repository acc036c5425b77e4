package com.zalmevel.common.base.entity.result;

/**
 * Stand-in for the platform's response body: code, status and data, written as JSON.
 */
public class WeaResult<T> {

    private final int code;

    private final boolean status;

    private final T data;

    private WeaResult(int code, boolean status, T data) {
        this.code = code;
        this.status = status;
        this.data = data;
    }

    public static <T> WeaResult<T> success(T data) {
        return new WeaResult<>(200, true, data);
    }

    public int getCode() {
        return code;
    }

    public boolean isStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
