package webview;

/** Stand-in for the web-view plug-in's WebChromeClient, with its pigeon API's registrar. */
public class WebChromeClientImpl extends ChromeClientDelegate {

    public final Api api;

    public WebChromeClientImpl(core.Registrar registrar) {
        this.api = new Api(registrar);
    }

    /** Stand-in for the plug-in's pigeon WebChromeClient API. */
    public static final class Api {

        public final core.Registrar registrar;

        public Api(core.Registrar registrar) {
            this.registrar = registrar;
        }
    }
}
