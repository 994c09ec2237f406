package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding's StandardMessageCodec. The messenger stand-in hands the
 * values themselves from side to side, so the codec has nothing to encode.
 */
public final class StandardMessageCodec {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
