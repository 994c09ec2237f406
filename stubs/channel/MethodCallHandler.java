package channel;

/** Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler. */
public interface MethodCallHandler {

    void onMethodCall(MethodCall call, MethodResult result);
}
