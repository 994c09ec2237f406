/*
 * Background action that asks the running core either to change its mode or to select a named
 * node, and returns whether the core accepted the change as a Boolean.
 */
package app.bridge;

import com.cyvonor.app.LumiVpnService;

import io.lumi.core.mobile.Instance;

import java.util.Locale;

import kotlin.jvm.functions.Function0;

public final class NodeSwitchTask implements Function0 {

    public final String name;
    public final int mode;
    public final LumiVpnService service;

    public NodeSwitchTask(LumiVpnService service, String name, int mode) {
        this.mode = mode;
        this.service = service;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        boolean switched = false;
        // Mode 0 passes name, lowercased, to setMode, and any other mode passes name unchanged to
        // selectNode; a null core or any thrown error leaves the result false.
        switch (mode) {
            case 0:
                try {
                    Instance instance = service.core;
                    if (instance != null) {
                        // Locale.ROOT keeps the lowercasing independent of the device language.
                        String lowerCase = this.name.toLowerCase(Locale.ROOT);
                        switched = instance.setMode(lowerCase);
                    }
                } catch (Throwable ignored) {
                }
                return switched;
            default:
                try {
                    Instance instance = service.core;
                    if (instance != null) {
                        switched = instance.selectNode(this.name);
                    }
                } catch (Throwable ignored) {
                }
                return switched;
        }
    }
}
