package paths;

/** Stand-in for the Flutter embedding's FlutterPlugin.FlutterAssets; the code calls none of it. */
public interface PathResolver {
}
