package app.tasks;

import android.content.Intent;
import android.content.IntentSender;

import app.tasks.m_2;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One runnable type for several tasks. kind selects the branch and how target, index and extra are
 * cast, and any kind above 3 takes the default branch.
 */
public final class MultiTaskRunnable implements Runnable {

    public final Object target;
    public final int kind;
    public final int index;
    public final Object extra;

    public MultiTaskRunnable(Object target, int index, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    e.h_2 registry = (m_2) this.target;
                    f.a_2 result = (f.a_2) this.extra;
                    Object obj = result.a;
                    // An index with no registered key drops the result.
                    String str = (String) registry.a.get(index);
                    if (str != null) {
                        e.e_2 callbackEntry = (e.e_2) registry.e.get(str);
                        // With no callback, the value is kept in f under the key and the key is
                        // removed from g.
                        if ((callbackEntry != null ? callbackEntry.a : null) == null) {
                            registry.g.remove(str);
                            registry.f.put(str, obj);
                        } else {
                            e.b_2 callback = callbackEntry.a;
                            callback.getClass();
                            // Delivered only if the key was still in d, so a callback gets the
                            // result at most once per entry.
                            if (registry.d.remove(str)) {
                                callback.a(obj);
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    e.h_2 registry = (m_2) this.target;
                    IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) this.extra;
                    // Reports result code 0 (Activity.RESULT_CANCELED) with the exception attached
                    // as an extra.
                    registry.a(this.index, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                            .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException));
                    return;
                }
            case 2:
                im.crisp.client.internal.l0.c_2.a((im.crisp.client.internal.l0.c_2) this.target, index,
                        (im.crisp.client.internal.l0.c_2.c_3) this.extra);
                return;
            case 3:
                {
                    CopyOnWriteArraySet listeners = (CopyOnWriteArraySet) this.target;
                    n1.j_2 event = (n1.j_2) this.extra;
                    for (n1.l_2 holder : (CopyOnWriteArraySet<n1.l_2>) listeners) {
                        // Skips holders that were already released.
                        if (!holder.d) {
                            int eventFlag = this.index;
                            // -1 means there is no flag to record.
                            if (eventFlag != -1) {
                                holder.b.b(eventFlag);
                            }
                            // Marked before the event runs, so the mark stays set even if the
                            // event throws.
                            holder.c = true;
                            event.a(holder.a);
                        }
                    }
                    return;
                }
            default:
                ((q3.c_2) ((q3.a_2) this.target).c).p(index, extra);
        }
    }
}
