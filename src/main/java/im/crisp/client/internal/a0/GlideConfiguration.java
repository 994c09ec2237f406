package im.crisp.client.internal.a0;

import android.content.Context;

import com.bumptech.glide.h_2;

import ja.y_2;

import java.util.concurrent.TimeUnit;

import oc.u_2;
import oc.v_2;

/**
 * Glide module that registers a loader backed by a custom HTTP client.
 */
public class GlideConfiguration extends l1.c_2 {

    public GlideConfiguration() {
        super(0);
    }

    /**
     * Registers components with Glide, including a custom HTTP client for image loading.
     *
     * @param context   the application context used by Glide
     * @param builder   the Glide instance
     * @param registry  the registry to register custom components
     */
    public void registerComponents(Context context, com.bumptech.glide.b_2 builder, h_2 registry) {
        // The builder is consumed by the client constructor, so the pool must be set on it before
        // the client is built; later changes to the builder do not reach this client.
        u_2 okBuilder = new u_2();
        // Connection pool settings for image requests, taking the arguments 100 and 3 seconds.
        okBuilder.b = new y_2(100, 3L, TimeUnit.SECONDS);
        v_2 okHttpClient = new v_2(okBuilder);
        // Only the loader backed by this client is registered; every other Glide component is left
        // at its default.
        registry.j(new m4.b_2(okHttpClient));
    }
}
