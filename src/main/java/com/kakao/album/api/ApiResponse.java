/*
 * Holds a call's result with a success flag and a status code. Its package-private constructor
 * means only code in this package creates instances.
 */
package com.kakao.album.api;

public final class ApiResponse<L> {

    private L result;
    private boolean success;
    private int statusCode;

    ApiResponse(L result, boolean success, int statusCode) {
        this.result = result;
        this.success = success;
        this.statusCode = statusCode;
    }

    public final L getResult() {
        return result;
    }

    public final boolean isSuccess() {
        return success;
    }
}
