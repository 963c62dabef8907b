package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Logos and banners by URL, decoded to bitmaps (null when missing or not an image).
 */
public class IconManager extends UrlCacheManager<Bitmap> {

    public IconManager(Context context) {
        super(context, "icons", "IconManager");
    }

    @Override
    protected Bitmap createDefault() {
        // No bitmap is the default, so a failed download reaches callers as null.
        return null;
    }

    @Override
    protected Bitmap createFromInputStream(InputStream is) {
        // Undecodable bytes give null, which counts as not cached, so getData downloads again.
        return BitmapFactory.decodeStream(is);
    }

    @Override
    protected Bitmap createFromFile(File localFile) {
        return BitmapFactory.decodeFile(localFile.getPath());
    }
}
