package webview;

public final class ChannelHolder {
    public final core.Registrar channel;

    /**
     * Every value of i runs the same step: the registrar is null-checked through getClass,
     * throwing NullPointerException on null, then stored.
     */
    public ChannelHolder(core.Registrar registrar, int i) {
        switch (i) {
            case 1:
                registrar.getClass();
                this.channel = registrar;
                return;
            case 2:
                registrar.getClass();
                this.channel = registrar;
                return;
            case 3:
                registrar.getClass();
                this.channel = registrar;
                return;
            case 4:
                registrar.getClass();
                this.channel = registrar;
                return;
            case 5:
                registrar.getClass();
                this.channel = registrar;
                return;
            case 6:
                registrar.getClass();
                this.channel = registrar;
                return;
            default:
                registrar.getClass();
                this.channel = registrar;
                return;
        }
    }
}
