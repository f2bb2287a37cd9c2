package com.zalvelio.forbittrex.modules.common.domain.model;

/**
 * An error shown to the user: an app error code (ERROR_CODE_xxxx), the message to show, the
 * exchange's own code when there is one, and for a rate-limit ban the seconds left.
 */
public class GenericError {
    private String code;
    private String message;
    private String rawCode;
    private int remainingSeconds;

    public GenericError() {
    }

    public GenericError(String code) {
        this.code = code;
    }

    public GenericError(String code, int remainingSeconds) {
        this.code = code;
        this.remainingSeconds = remainingSeconds;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets the message and returns this error, for building one in a single expression.
     */
    public GenericError withMessage(String message) {
        this.message = message;
        return this;
    }

    public void setRawCode(String rawCode) {
        this.rawCode = rawCode;
    }
}
