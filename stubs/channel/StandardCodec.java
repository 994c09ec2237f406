package channel;

/**
 * Stand-in for the Flutter embedding's StandardMessageCodec. The messenger stand-in hands the
 * values themselves from side to side, so the codec has nothing to encode.
 */
public final class StandardCodec {

    public static final StandardCodec INSTANCE = new StandardCodec();
}
