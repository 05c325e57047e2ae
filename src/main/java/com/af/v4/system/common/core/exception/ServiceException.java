/*
 * Unchecked business error that carries a message and an optional numeric code. The one-argument
 * constructor leaves the code null, and the two-argument one boxes the given int.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 * 携带错误信息，以及可选的错误码
 */
public class ServiceException extends RuntimeException {
    /** 错误码，未指定时为null */
    private final Integer code;

    public ServiceException(String message) {
        super(message);
        this.code = null;
    }

    public ServiceException(String message, int code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
