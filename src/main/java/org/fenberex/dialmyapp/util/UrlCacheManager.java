package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.ByteResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * Downloads a URL once into files/<subdir> (file named by the URL's MD5) and answers later requests
 * from there. Values are built from the file when requireFile(), else from its stream; they are
 * kept in memory when keepInMemory(). A failed download answers createDefault().
 */
public abstract class UrlCacheManager<T> extends Subsystem {
    /**
     * Guarded by synchronizing on itself; holds only non-null values.
     */
    private final Map<String, T> memory = new HashMap<String, T>();
    /**
     * Callbacks per URL being fetched; an entry lives from the first getData until its task
     * answers. Guarded by itself.
     */
    private final Map<String, List<ITypedCallback<T>>> pending = new HashMap<String, List<ITypedCallback<T>>>();
    private final NetConnection netConnection = NetConnection.getInstance(application);
    /**
     * Volatile because reInit may swap it while tasks on other threads build file paths.
     */
    private volatile File dir;

    public UrlCacheManager(Context context, String subdir, String name) {
        super(context, name);
        reInit(application, subdir);
    }

    protected abstract T createDefault();

    protected abstract T createFromInputStream(InputStream is);

    protected abstract T createFromFile(File localFile);

    protected boolean requireFile() {
        return false;
    }

    protected boolean keepInMemory() {
        return true;
    }

    /**
     * Forgets what is held in memory and (re)creates the folder, e.g. after the app data was wiped.
     */
    public void reInit(BaseApplication app, String subdir) {
        synchronized (memory) {
            memory.clear();
        }
        dir = new File(app.getFilesDir(), subdir);
        // The result is ignored; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
    }

    /**
     * The value from memory or the folder, without downloading; null if not there.
     */
    public T getIfCached(String url) {
        // Memory first; the file is loaded outside the lock so a slow decode blocks no other
        // caller.
        synchronized (memory) {
            T value = memory.get(url);
            if (value != null)
                return value;
        }
        File file = fileFor(url);
        if (!file.exists())
            return null;
        T value = load(file);
        // Two threads may load the same file at once; the later put wins.
        if (value != null && keepInMemory()) {
            synchronized (memory) {
                memory.put(url, value);
            }
        }
        return value;
    }

    /**
     * Calls back with the cached value, downloading it first if needed. Requests for a URL that is
     * being downloaded wait for that download.
     */
    public void getData(final String url, ITypedCallback<T> callback) {
        synchronized (pending) {
            List<ITypedCallback<T>> waiting = pending.get(url);
            // A fetch for this URL is under way, so this caller joins it instead of downloading
            // again.
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<ITypedCallback<T>>();
            waiting.add(callback);
            pending.put(url, waiting);
        }
        execute(new Runnable() {
            @Override
            public void run() {
                T value = getIfCached(url);
                // Downloads only when neither memory nor file yields a value; a file that fails to
                // decode is downloaded again.
                if (value == null && download(url))
                    value = getIfCached(url);
                List<ITypedCallback<T>> waiting;
                synchronized (pending) {
                    // Removed before any callback runs, so a getData made from inside a callback
                    // starts a new fetch.
                    waiting = pending.remove(url);
                }
                for (int i = 0; i < waiting.size(); i++) {
                    // each later caller gets its own value (a stream is read once)
                    if (i > 0 && value != null)
                        value = getIfCached(url);
                    // A failed download or undecodable content gives every waiter createDefault().
                    waiting.get(i).onSucceed(value != null ? value : createDefault());
                }
            }
        });
    }

    private boolean download(String url) {
        NetRequestData request = new NetRequestData(RequestMethod.GET, url);
        request.setParser(new ByteResponseParser());
        request.setMaxRetries(true);
        byte[] body = (byte[]) netConnection.runSyncTask(request).getBody();
        if (body == null) {
            i("download failed: " + url);
            return false;
        }
        File file = fileFor(url);
        // Written to ".tmp" and renamed, so a half-written file never sits under the name
        // getIfCached reads.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // A failed rename counts as a failed download.
            return tmp.renameTo(file);
        } catch (IOException e) {
            e(e);
            return false;
        }
    }

    private T load(File file) {
        if (requireFile())
            return createFromFile(file);
        try {
            // The stream is closed once createFromInputStream returns, so a value must not keep
            // reading it.
            InputStream is = new FileInputStream(file);
            try {
                return createFromInputStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e(e);
            return null;
        }
    }

    private File fileFor(String url) {
        // File name is the MD5 of the UTF-8 URL, so URLs differing only in their query get
        // separate files.
        return new File(dir, WellknownManager.md5(url.getBytes(StandardCharsets.UTF_8)));
    }
}
