package webview;

/**
 * kind selects how invoke treats target; target must have the type that kind's branch casts it to.
 */
public final class CallbackAdapter implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.target;
                // The raw value is wrapped in a TaskResult, so the callee checks failed instead of
                // testing for kotlin.Result.Failure itself.
                callback.invoke(new TaskResult(((BoxedResult) value).value));
                return kotlin.Unit.INSTANCE;
            default:
                // Printing the collection itself as a fixed label keeps a collection that contains
                // itself from recursing when converted to a string.
                return value == ((kotlin.collections.AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(value);
        }
    }
}
