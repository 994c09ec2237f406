package webview;

public final class TaskResult {
    public final Object value;
    public final Object successValue;
    public final Throwable error;
    public final boolean failed;

    /**
     * failed is true only for kotlin.Result.Failure. A successful null also leaves successValue null, so
     * callers must test failed, not successValue.
     */
    public TaskResult(Object value) {
        this.value = value;
        boolean isFailure = value instanceof kotlin.Result.Failure;
        this.successValue = isFailure ? null : value;
        this.error = BoxedResult.exceptionOrNull(value);
        this.failed = isFailure;
    }
}
