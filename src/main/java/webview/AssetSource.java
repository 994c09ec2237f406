package webview;

import android.content.res.AssetManager;

public final class AssetSource {
    public final AssetManager assets;
    public final paths.PathResolver pathResolver;

    /**
     * Keeps the asset manager and path resolver together for later lookups.
     */
    public AssetSource(AssetManager assetManager, paths.PathResolver pathResolver) {
        this.assets = assetManager;
        this.pathResolver = pathResolver;
    }
}
