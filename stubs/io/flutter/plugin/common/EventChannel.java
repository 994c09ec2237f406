package io.flutter.plugin.common;

/** Stand-in for the Flutter embedding's EventChannel: only its EventSink. */
public final class EventChannel {

    private EventChannel() {
    }

    /** Pushes events to the Dart side. */
    public interface EventSink {

        /**
         * Flutter's also has error and endOfStream.
         */
        void success(Object event);
    }
}
