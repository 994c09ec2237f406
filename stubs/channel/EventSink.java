package channel;

/** Stand-in for the Flutter embedding's EventChannel.EventSink: pushes events to the Dart side. */
public interface EventSink {

    void success(Object event);
}
