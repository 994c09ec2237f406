package webview;

/**
 * Stand-in for Kotlin's boxed kotlin.Result, whose box and exceptionOrNull members Java cannot
 * call: value is the success value or a kotlin.Result.Failure.
 */
public final class BoxedResult {

    public final Object value;

    public BoxedResult(Object value) {
        this.value = value;
    }

    public static Throwable exceptionOrNull(Object value) {
        return value instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) value).exception : null;
    }
}
