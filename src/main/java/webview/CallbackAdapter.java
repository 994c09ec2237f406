package webview;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * kind selects how call treats target; target must have the type that kind's branch casts it to.
 */
public final class CallbackAdapter implements callbacks.Callback {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // callbacks.Callback
    public final Object call(Object obj) {
        switch (this.kind) {
            case 0:
                callbacks.Callback callback = (callbacks.Callback) this.target;
                // The raw value is wrapped in a TaskResult, so the callee checks failed instead of
                // testing for lang.Failure itself.
                callback.call(new TaskResult(((lang.Result) obj).value));
                return lang.Unit.INSTANCE;
            case 1:
                // Printing the collection itself as a fixed label keeps a collection that contains
                // itself from recursing when converted to a string.
                return obj == ((lists.BaseCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
            case 2:
                sync.Completion completion = (sync.Completion) this.target;
                Throwable cause = (Throwable) obj;
                // The completion is always resumed with null, whatever value arrives.
                completion.resume(null);
                return lang.Unit.INSTANCE;
            default: {
                // Keeps only the set entries that contain the current time key and stores how many remain.
                usage.UsageStore store = (usage.UsageStore) this.target;
                prefs.MutablePrefs preferences = (prefs.MutablePrefs) obj;
                prefs.PrefKey countKey = usage.UsageStore.ENTRY_COUNT_KEY;
                long count = 0L;
                for (Map.Entry entry : (Set<Map.Entry>) preferences.asMap().entrySet()) {
                    // Entries that are not sets are left alone and not counted.
                    if (!(entry.getValue() instanceof Set)) {
                        continue;
                    }
                    prefs.PrefKey key = (prefs.PrefKey) entry.getKey();
                    Set value = (Set) entry.getValue();
                    String current = store.formatTime(System.currentTimeMillis());
                    // A set lacking the current time key is removed. A set holding it is replaced
                    // by a one-element set, so {"a", current} becomes {current}.
                    if (!value.contains(current)) {
                        preferences.remove(key);
                        continue;
                    }
                    Object[] elements = {current};
                    HashSet set = new HashSet<>(1);
                    Object element = elements[0];
                    Objects.requireNonNull(element);
                    if (!set.add(element)) {
                        checks.ElementChecks.fail(element, "duplicate element: ");
                        return null;
                    }
                    preferences.set(key, Collections.unmodifiableSet(set));
                    count += 1L;
                }
                // With no surviving entries, the count key is removed rather than set to 0.
                if (count == 0L) {
                    preferences.remove(countKey);
                } else {
                    preferences.set(countKey, count);
                }
                return null;
            }
        }
    }

    public CallbackAdapter(sync.Completion completion, sync.CompletionScope scope) {
        this.kind = 2;
        this.target = completion;
    }
}
