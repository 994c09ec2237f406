package webview;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class AssetSource {
    public final AssetManager assets;
    public final FlutterPlugin.FlutterAssets flutterAssets;

    /**
     * Keeps the asset manager and Flutter assets together for later lookups.
     */
    public AssetSource(AssetManager assetManager, FlutterPlugin.FlutterAssets flutterAssets) {
        this.assets = assetManager;
        this.flutterAssets = flutterAssets;
    }
}
