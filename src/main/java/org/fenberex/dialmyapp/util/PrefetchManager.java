package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * Pages and files the profiles ask to have at hand ("prefetch"); each read gets a new stream of
 * the cached file.
 */
public class PrefetchManager extends UrlCacheManager<InputStream> {

    public PrefetchManager(Context context) {
        super(context, "prefetched", "PrefetchManager");
    }

    /**
     * Downloads every URL not cached yet, then calls back once, whether or not all succeeded.
     */
    public void prefetchAll(Set<String> urls, final ITypedCallback<Void> callback) {
        // An empty set answers at once, since no download would count down to zero.
        if (urls.isEmpty()) {
            callback.onSucceed(null);
            return;
        }
        // Counts down once per URL; the callback fires when the last getData answers, in whatever
        // order.
        final AtomicInteger left = new AtomicInteger(urls.size());
        for (String url : urls) {
            getData(url, new ITypedCallback<InputStream>() {
                @Override
                public void onSucceed(InputStream result) {
                    // Only the cached file matters here, so the stream is closed unread;
                    // closeQuietly accepts null.
                    IOUtils.closeQuietly(result);
                    if (left.decrementAndGet() == 0)
                        callback.onSucceed(null);
                }
            });
        }
    }

    @Override
    protected InputStream createDefault() {
        return null;
    }

    @Override
    protected InputStream createFromInputStream(InputStream is) {
        // requireFile returns true, so values are built through createFromFile only.
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream createFromFile(File localFile) {
        try {
            return new FileInputStream(localFile);
        } catch (FileNotFoundException e) {
            // A file gone since the existence check counts as not cached.
            return null;
        }
    }

    @Override
    protected boolean requireFile() {
        return true;
    }

    @Override
    protected boolean keepInMemory() {
        // A stream can be read only once, so none is kept; each read opens the file anew.
        return false;
    }
}
