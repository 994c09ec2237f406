/*
 * Captures how a method channel call was answered, so a test can poll answered and then read
 * value, errorCode or notImplemented.
 */
package com.cyvonor.app;

import io.flutter.plugin.common.MethodChannel.Result;

/** Records the answer to one method call. */
final class Reply implements Result {

    volatile boolean answered;
    volatile Object value;
    volatile String errorCode;
    volatile boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        // An error's message lands in value, next to errorCode.
        value = message;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }
}
