package com.velvano.exception;

/**
 * The SQLSTATE values the driver raises itself; each constant carries the standard five-character
 * state.
 */
public enum YasState {
    UNKNOWN_STATE(""),
    DATA_ERROR("22000"),
    /**
     * Class 02 is a completion condition (no data), not an exception.
     */
    NO_DATA("02000"),
    INVALID_PARAMETER_VALUE("22023"),
    INVALID_PARAMETER_TYPE("07006"),
    IO_ERROR("58030"),
    OBJECT_NOT_IN_STATE("55000"),
    CONNECTION_DOES_NOT_EXIST("08003"),
    /**
     * Class 01 is a warning class.
     */
    TOO_MANY_RESULTS("0100E"),
    UNEXPECTED_ERROR("99999");

    private final String state;

    YasState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
