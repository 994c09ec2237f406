package im.crisp.client.internal.f0;

import android.content.Context;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.lifecycle.w0;

import com.google.firebase.messaging.v_2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import im.crisp.client.internal.c0.SmileySpanFactory;
import im.crisp.client.internal.c0.SmileySpanNode;
import im.crisp.client.internal.c0.SpanUtils;
import im.crisp.client.internal.e0.SmileyRenderer;
import im.crisp.client.internal.h0.Smiley;
import im.crisp.client.internal.h0.SmileySpan;

import na.g_2;
import na.i;
import na.j_2;
import na.l_2;
import na.p_2;
import na.r_2;

import u9.h_2;

/**
 * Turns emoticon text into image spans while markdown is parsed and rendered.
 */
public final class SmileyPlugin extends na.a_2 {

    private final SmileyTextListener listener;
    private int spanSize;
    private final boolean enabled;

    /**
     * The shorter overloads default spanSize to -1 and enabled to false.
     */
    public static SmileyPlugin create(Context context) {
        return new SmileyPlugin(context, -1, false);
    }

    public static SmileyPlugin create(Context context, int spanSize) {
        return new SmileyPlugin(context, spanSize, false);
    }

    public static SmileyPlugin create(Context context, boolean enabled) {
        return new SmileyPlugin(context, -1, enabled);
    }

    public static SmileyPlugin create(Context context, int spanSize, boolean enabled) {
        return new SmileyPlugin(context, spanSize, enabled);
    }

    private SmileyPlugin(Context context, int spanSize, boolean enabled) {
        listener = new SmileyTextListener(context);
        this.spanSize = spanSize;
        this.enabled = enabled;
    }

    /**
     * start is read before H runs, so E gets the position from before that call; moving the read
     * after H would shift it.
     */
    private static void applySpan(l_2 node, SmileySpanNode spanNode) {
        v_2 textNode = (v_2) node;
        int start = textNode.s();
        textNode.H(spanNode);
        SpanUtils.instance.b((h_2) textNode.c, spanNode.getSpanText());
        textNode.E(spanNode, start);
    }

    @Override
    public void configure(@NonNull g_2 host) {
        this.addToPipeline((oa.c_2) ((w0) host).L());
    }

    @Override
    public void configureSpansFactory(@NonNull na.h_2 spansFactoryBuilder) {
        SmileySpanFactory smileySpanFactory = new SmileySpanFactory(this.spanSize);
        ((i) spansFactoryBuilder).b(SmileySpanNode.class, smileySpanFactory);
    }

    @Override
    public void configureParser(@NonNull nd.d_2 parserBuilder) {
        parserBuilder.a(Collections.singleton(SmileyParserFactory.create(this.enabled)));
    }

    @Override
    public void configureVisitor(@NonNull j_2 visitorBuilder) {
        ((i) visitorBuilder).a(SmileySpanNode.class, (visitor, node) -> applySpan(visitor, node));
    }

    @Override
    public void configureConfiguration(@NonNull na.d_2 configurationBuilder) {
        configurationBuilder.d = new SmileyRenderer();
    }

    /**
     * The size is set before parsing so the listener sees it, and it is the trimmed length.
     * Example: ":)" gives 2, equal to its match length, so it is drawn large. "hi :)" gives 5
     * against a match of 3, so it is drawn small. The untrimmed text is still what gets parsed.
     */
    @Override
    public String processMarkdown(String str) {
        String trimmedText = str.trim();
        this.listener.setSize(trimmedText.length());
        return super.processMarkdown(str);
    }

    /**
     * One listener instance is shared by every message this plugin processes.
     */
    private void addToPipeline(@NonNull oa.c_2 editorBuilder) {
        editorBuilder.e.add(this.listener);
    }

    public static final class SmileyTextListener implements oa.b_2 {

        /**
         * Held weakly so the listener does not keep the Context alive; once it is gone, no spans
         * are added.
         */
        private final WeakReference<Context> contextRef;
        private int size;

        private SmileyTextListener(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Smiley offsets are relative to text, so begin moves them into the output. Example: begin
         * 10 and a smiley at 3..5 give a span at 13..15.
         */
        @Override
        public void onTextAdded(l_2 node, String text, int begin) {
            v_2 textNode = (v_2) node;
            r_2 state = (r_2) textNode.d;
            Context context = this.contextRef.get();
            if (context != null) {
                List<SmileySpan> smileySpans = Smiley.getSmileySpans(context, text, this.size);
                for (SmileySpan smileySpan : smileySpans) {
                    ImageSpan imageSpan = smileySpan.getImageSpan();
                    int start = begin + smileySpan.getStart();
                    int end = begin + smileySpan.getEnd();
                    int flags = smileySpan.getFlags();
                    p_2 spanPosition = new p_2(imageSpan, start, end, flags);
                    state.b.push(spanPosition);
                }
            }
        }

        private void setSize(int size) {
            this.size = size;
        }
    }
}
