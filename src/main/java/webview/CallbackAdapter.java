package webview;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * kind selects how call treats target; target must have the type that kind's branch casts it to.
 */
public final class CallbackAdapter implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // callbacks.Callback
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.target;
                // The raw value is wrapped in a TaskResult, so the callee checks failed instead of
                // testing for kotlin.Result.Failure itself.
                callback.invoke(new TaskResult(((BoxedResult) obj).value));
                return kotlin.Unit.INSTANCE;
            default:
                // Printing the collection itself as a fixed label keeps a collection that contains
                // itself from recursing when converted to a string.
                return obj == ((kotlin.collections.AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
