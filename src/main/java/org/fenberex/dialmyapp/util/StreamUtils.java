package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading streams, files and the app's bundled assets.
 */
public class StreamUtils {
    private static final String ASSET_SCHEME = "asset:///";
    private static final String ASSETS_PATH = "/assets/";

    /**
     * The whole stream as UTF-8 text, then closed; null when the stream is null or fails.
     */
    public static String getStreamContents(InputStream stream) {
        if (stream == null)
            return null;
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            // Closed on every path, success included.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * The file as UTF-8 text; null when it is missing or unreadable.
     */
    public static String getStreamContents(File file) {
        try {
            // FileNotFoundException is an IOException; once the file is open, the call above
            // closes the stream.
            return getStreamContents(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens "asset:///path" (or a plain asset path) from the app's assets; null when absent.
     */
    public static InputStream openAsset(Context context, String url) {
        try {
            return context.getAssets().open(url.startsWith(ASSET_SCHEME) ? url.substring(ASSET_SCHEME.length()) : url);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Bytes of the asset that an "http(s)://anyhost/assets/path" url names; null when absent.
     */
    public static byte[] getAssetAsByteArray(Context context, String url) {
        String path = assetPath(url);
        InputStream stream = path == null ? null : openAsset(context, path);
        if (stream == null)
            return null;
        try {
            return IOUtils.toByteArray(stream);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * True when the url names an asset the app bundles, so the web view may load it as it is.
     */
    public static boolean isAssetCandidate(Context context, String url) {
        String path = assetPath(url);
        InputStream stream = path == null ? null : openAsset(context, path);
        // Opened only to test that the asset exists.
        IOUtils.closeQuietly(stream);
        return stream != null;
    }

    private static String assetPath(String url) {
        if (url == null)
            return null;
        if (url.startsWith(ASSET_SCHEME))
            return url.substring(ASSET_SCHEME.length());
        int idx = url.indexOf(ASSETS_PATH);
        // Any other scheme, or a url without "/assets/", names no asset.
        if (!url.startsWith("http") || idx == -1)
            return null;
        String path = url.substring(idx + ASSETS_PATH.length());
        int end = path.indexOf('?');
        return end == -1 ? path : path.substring(0, end);
    }
}
