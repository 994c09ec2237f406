package im.crisp.client.internal.a0;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Glide module that registers a loader backed by a custom HTTP client.
 */
@GlideModule
public class GlideConfiguration extends AppGlideModule {

    /**
     * Registers components with Glide, including a custom HTTP client for image loading.
     *
     * @param context   the application context used by Glide
     * @param glide     the Glide instance
     * @param registry  the registry to register custom components
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The builder is consumed by the client constructor, so the pool must be set on it before
        // the client is built; later changes to the builder do not reach this client.
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        // Connection pool settings for image requests, taking the arguments 100 and 3 seconds.
        okBuilder.connectionPool(new ConnectionPool(100, 3L, TimeUnit.SECONDS));
        OkHttpClient okHttpClient = okBuilder.build();
        // Only the loader backed by this client is registered; every other Glide component is left
        // at its default.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }
}
