/*
 * Wraps a core.Registrar in an object that refuses null: construction throws NullPointerException
 * before the field is set, so a built holder always carries a registrar.
 */
package webview;

public final class ChannelHolder {
    /**
     * Assigned once in the constructor; no branch stores kind, so holders built with different
     * kinds differ only in their registrar.
     */
    public final core.Registrar registrar;

    /**
     * Every value of kind runs the same step: the registrar is null-checked through getClass,
     * throwing NullPointerException on null, then stored.
     */
    public ChannelHolder(core.Registrar registrar, int kind) {
        switch (kind) {
            case 1:
                registrar.getClass();
                this.registrar = registrar;
                return;
            case 2:
                registrar.getClass();
                this.registrar = registrar;
                return;
            case 3:
                registrar.getClass();
                this.registrar = registrar;
                return;
            case 4:
                registrar.getClass();
                this.registrar = registrar;
                return;
            case 5:
                registrar.getClass();
                this.registrar = registrar;
                return;
            case 6:
                registrar.getClass();
                this.registrar = registrar;
                return;
            default:
                // Kinds outside 1 to 6, including 0 and negative values, land here with the same
                // effect.
                registrar.getClass();
                this.registrar = registrar;
                return;
        }
    }
}
