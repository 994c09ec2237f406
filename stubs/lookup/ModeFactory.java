package lookup;

/** Stand-in for the web-view plug-in's FileChooserMode companion; the code only creates it. */
public final class ModeFactory {
}
