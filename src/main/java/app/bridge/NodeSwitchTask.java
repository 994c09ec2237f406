package app.bridge;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.MainActivity;

import io.lumi.core.mobile.Instance;

import java.util.Locale;

import kotlin.jvm.functions.Function0;

/**
 * mode 0 switches the routing mode, any other mode selects a node; both return false when core is
 * null or the call throws.
 */
public final class NodeSwitchTask implements Function0 {

    public final String nodeName;
    public final int mode;
    public final LumiVpnService service;

    public NodeSwitchTask(LumiVpnService lumiVpnService, String str, int i) {
        this.mode = i;
        this.service = lumiVpnService;
        this.nodeName = str;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        LumiVpnService lumiVpnService = this.service;
        boolean z = false;
        switch (i) {
            case 0:
                int i2 = MainActivity.defaultFlag;
                try {
                    Instance instance = lumiVpnService.core;
                    if (instance != null) {
                        // Locale.ROOT keeps the lowercase name independent of the device locale.
                        String lowerCase = this.nodeName.toLowerCase(Locale.ROOT);
                        z = instance.setMode(lowerCase);
                    }
                } catch (Throwable ignored) {
                }
                return z;
            default:
                int i3 = MainActivity.defaultFlag;
                try {
                    Instance instance2 = lumiVpnService.core;
                    if (instance2 != null) {
                        z = instance2.selectNode(this.nodeName);
                    }
                } catch (Throwable ignored) {
                }
                return z;
        }
    }
}
