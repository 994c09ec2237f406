/*
 * Fixed int codes for chooser modes, OPEN 0 through UNKNOWN 3.
 */
package webview;

public enum FileChooserMode {
    OPEN(0),
    OPEN_MULTIPLE(1),
    SAVE(2),
    UNKNOWN(3);

    public final int value;

    FileChooserMode(int value) {
        this.value = value;
    }
}
