package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fenberex.dialmyapp.company.WellknownManager;

public class ZipCacheManager extends UrlCacheManager<ZipFile> {

    public static final String ZIP_CACHE_MANAGER_SUBDIR = "zips";
    private WellknownManager wellknownManager;

    public ZipCacheManager(Context ctx) {
        super(ctx, ZIP_CACHE_MANAGER_SUBDIR, "ZipCacheManager");
    }

    @Override
    protected ZipFile createDefault() {
        // A null default means "no archive"; both public methods treat a null ZipFile as a failed
        // load.
        return null;
    }

    @Override
    protected ZipFile createFromInputStream(InputStream is) {
        // requireFile returns true, so archives are always opened from the cached local file and
        // this stream path is not used.
        throw new UnsupportedOperationException();
    }

    @Override
    protected ZipFile createFromFile(File localFile) {
        try {
            return new ZipFile(localFile);
        } catch (IOException e) {
            e(e);
            return null;
        }
    }

    @Override
    protected boolean requireFile() {
        return true;
    }

    public InputStream openResource(String url) {
        if (url == null || !url.startsWith("zip://"))
            return null;

        String real = "http://" + url.substring(6);

        int zipidx = real.indexOf(".zip/");
        if (zipidx == -1)
            return null;

        ITypedCallback.Await<ZipFile> await = new ITypedCallback.Await<ZipFile>();
        // getData completes the Await asynchronously; nothing blocks here, only the first read of
        // the returned stream does.
        getData(real.substring(0, zipidx + 4), await);

        return new PendingInputStream(await, real.substring(zipidx + 5));
    }

    public void pingResource(final String url, ITypedCallback<InputStream> cb) {
        if (url == null || !url.startsWith("zip://")) {
            cb.onSucceed(null);
            return;
        }

        // A URL that WellknownManager recognises and has bytes for is answered from those bytes
        // without fetching the archive.
        if (WellknownManager.isWellknownZipUrl(url)) {
            byte[] stream = wellknownManager.getStream(url);
            if (stream != null) {
                cb.onSucceed(new ByteArrayInputStream(stream));
                return;
            }
        }

        final String real = "http://" + url.substring(6);

        int zipidx = real.indexOf(".zip/");
        // A URL without ".zip/" is accepted only if it ends in ".zip". zipidx is then length-4, so
        // the whole URL is the archive, and success reports a null stream, merely caching the zip.
        if (zipidx == -1) {
            if (!real.endsWith(".zip")) {
                cb.onSucceed(null);
                return;
            }
            // the url points at the zip itself
            zipidx = real.length() - 4;
        }
        final int entryIdx = zipidx;

        final ITypedCallback<InputStream> callback = cb;
        // A NOOP caller still triggers the fetch but skips building the entry-resolving callback.
        getData(real.substring(0, zipidx + 4), cb == ITypedCallback.NOOP ? ITypedCallback.NOOP : new ITypedCallback<ZipFile>() {
            @Override
            public void onSucceed(ZipFile zipfile) {
                // A null zipfile means the fetch or open failed, which the callback is told as an
                // error.
                if (zipfile != null) {
                    if(real.endsWith(".zip")) {
                        callback.onSucceed(null);
                    }else {
                        ZipEntry zipEntry = zipfile.getEntry(real.substring(entryIdx + 5));

                        InputStream stream = null;
                        if (zipEntry != null) {
                            try {
                                // An IOException here is swallowed, so a missing entry and an
                                // unreadable one both reach the callback as a null stream.
                                stream = zipfile.getInputStream(zipEntry);
                            } catch (IOException e) {
                            }
                        }

                        callback.onSucceed(stream);
                    }
                } else {
                    callback.onError(0, "failed to load " + real);
                }
            }
        });
    }

    private static class PendingInputStream extends InputStream {
        private final ITypedCallback.Await<ZipFile> callback;
        private final String path;
        volatile InputStream under;

        public PendingInputStream(ITypedCallback.Await<ZipFile> callback, String path) {
            this.callback = callback;
            this.path = path;
        }

        @Override
        public int read() throws IOException {
            checkUnder();

            return under.read();
        }

        @Override
        public int read(byte[] bytes, int offs, int len) throws IOException {
            checkUnder();
            return under.read(bytes, offs, len);
        }

        /**
         * Double-checked initialisation: the volatile field lets later reads skip the lock once
         * the underlying stream is set.
         */
        private void checkUnder() throws IOException {
            if (under == null) {
                synchronized (this) {
                    if (under == null) {
                        ZipFile zipFile = callback.await(null);

                        if (zipFile != null) {
                            // The cached ZipFile may be shared by several pending streams, so
                            // entry lookup and opening are serialised on it.
                            synchronized (zipFile) {
                                ZipEntry zipEntry = zipFile.getEntry(path);
                                if (zipEntry != null)
                                    under = zipFile.getInputStream(zipEntry);
                            }
                        }
                    }

                    // When the archive failed to load or lacks the entry, reads report end of
                    // stream instead of throwing.
                    if (under == null)
                        under = new DummyInputStream();
                }
            }
        }

        private static class DummyInputStream extends InputStream {

            @Override
            public int read() throws IOException {
                return -1;
            }
        }
    }

}
