package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.responseparsers.ByteResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Subsystem whose periodic cycle calls wantToSend and then doSend to run the update check.
 */
public class WellknownManager extends ValueReportingSubsystem {

    public static final String NAME = "WellknownManager";
    public static final String CONSTANT_DATA = "wellknown";
    public static final String ZIP_WELLKNOWN_REGEXP = "zip://.*/wellknown_.*";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, returned as the default update period.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = 86400000L; //1 day
    private static final String WELLKNOWN_ETAG_KEY = "WELLKNOWN_ETAG_KEY";
    private static final int HTTP_CODE_NOT_MODIFIED = 304;
    /**
     * Static, so doSend is serialized across every instance, not just this one.
     */
    private static Object synchronizeCalls = new Object();
    /**
     * Keys are paths relative to the wellknown folder and values are their MD5 hex hashes.
     * getUpdatedItems diffs against this map, and each applied download updates its entry.
     */
    private JSONObject json;
    private File wellknown;
    private File wellknownJsonFile;
    private File wellknownJsonFileEnc;

    /**
     * Only builds the folder and file handles; the map itself is loaded in configure.
     */
    public WellknownManager(Context app) {
        super(app, NAME, "<unused url>");
        wellknown = new File(this.application.getConfiguration().getFilesDir(app), "wellknown");
        wellknown.mkdirs();
        wellknownJsonFile = new File(wellknown, "wellknown.json");
        wellknownJsonFileEnc = new File(wellknown, "wellknown_enc.json");
        wellknownJsonFileEncrypted = new File(wellknown, "wellknown_encrypted.json");
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        return DEFAULT_UPDATE_PERIOD;
    }

    /**
     * writeFile, writeContentToWellknownJson and the API-path writes take the write lock, and
     * getStream takes the read lock, so a read does not overlap those writes.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static boolean isWellknownZipUrl(String url){
        return url.matches(ZIP_WELLKNOWN_REGEXP);
    }

    /**
     * Rebuilds every file handle against the files directory the configuration now reports, then
     * reloads the map from there.
     */
    public void reinitWellknown() {
        wellknown = new File(this.application.getConfiguration().getFilesDir(this.application), "wellknown");
        wellknown.mkdirs();
        wellknownJsonFile = new File(wellknown, "wellknown.json");
        wellknownJsonFileEnc = new File(wellknown, "wellknown_enc.json");
        wellknownJsonFileEncrypted = new File(wellknown, "wellknown_encrypted.json");
        configure();
    }

    @Override
    protected void configure() {
        super.configure();
        // Loads by priority: the encrypted file when encryption is enabled, then the encoded file,
        // then a plain legacy file. Whichever one is read gets rewritten in the current format,
        // and any exception falls back to the bundled seed.
        try {
            if (BuildConfig.USE_ENCRYPTED_WELLKNOWN && wellknownJsonFileEncrypted.exists()) {
                json = new JSONObject(BaseApplication.readEncryptedFile(application, wellknown, "wellknown_encrypted.json"));
            } else if (wellknownJsonFileEnc.exists()) {
                json = new JSONObject(BaseApplication.decode(StreamUtils.getStreamContents(new FileInputStream(wellknownJsonFileEnc))));
                // With encryption on, the encoded copy is rewritten encrypted and then removed, so
                // the next start takes the first branch.
                if (BuildConfig.USE_ENCRYPTED_WELLKNOWN) {
                    writeContentToWellknownJson(json);
                    wellknownJsonFileEnc.delete();
                }
            } else {
                // On a fresh install this file is missing, so the stream throws and control goes
                // to the seed fallback; when it is present, it is converted and deleted.
                json = new JSONObject(StreamUtils.getStreamContents(new FileInputStream(wellknownJsonFile)));
                writeContentToWellknownJson(json);
                wellknownJsonFile.delete();
            }
        } catch (Exception ex) {
            try {
                // The seed is the "resources" object of the bundled platform/wellknown.json,
                // written out so later starts read local storage.
                json = new JSONObject(StreamUtils.getStreamContents(this.application.getAssets().open("platform/wellknown.json"))).getJSONObject("resources");
                writeContentToWellknownJson(json);
            } catch (Exception ex2) {
                // Last resort is an empty map, so every server entry later counts as new in
                // getUpdatedItems.
                json = new JSONObject();
                try {
                    writeContentToWellknownJson(json);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true with no network work while the minimum period has not passed and no force was
     * set. Returns false on 304 or an unparsable body; otherwise returns the result of the chosen
     * download path. The argument is not used.
     */
    @Override
    protected boolean doSend(Object wantToSend) throws Exception {
        synchronized (synchronizeCalls) {
            i("Request update");
            if (!force.get() && !checkIfMinUpdatePeriodPassed()) {
                return true;
            }

            // Clearing the flag here means one forced call triggers one check.
            force.set(false);
            scheduleNextUpdate(CONSTANT_DATA, System.currentTimeMillis());

            // Entries whose stored content no longer hashes to the recorded value are dropped
            // first, so getUpdatedItems sees them as new and they are fetched again.
            boolean useWellknownHashVerification = this.preferences.getBoolean("dma_use_wellknown_hash_verification", true);
            if (useWellknownHashVerification) {
                recalculateWellknownHashes();
            }

            String apiHost = RestClientConfiguration.getAPIServerHost(this.application.getPreferences(), "wellknown_udpate");
            String storageServerHost = RestClientConfiguration.getStorageServerHost(application, "wellknown_update");

            // The ".vendor.example" suffix is stripped for the query, e.g. API host
            // "eu.vendor.example" gives "...update?host=eu".
            String requestWellnownUrl = "https://" + storageServerHost + "/wellknown/update?host=" + apiHost.replace(".vendor.example", "");

            // The CDN flag (preference, defaulting to the build setting) chooses the absolute
            // storage-server URL; otherwise a relative path is used.
            String wellknownUrl = this.application.getPreferences().getBoolean("dma_use_cdn_wellknown", org.fenberex.dialmyapp.webview.BuildConfig.USE_WELLKNOWN_FROM_CDN) ?
                    requestWellnownUrl : "/wellknown/update";
            NetRequestData req = new NetRequestData(RequestMethod.GET, wellknownUrl);
            req.setParser(new JsonResponseParser());
            req.setReportErrorIfServiceUnavailable(true);
            // Sending the stored ETag lets the server answer 304 when nothing changed, which ends
            // the cycle without any download.
            String etagFromPrefenreces = this.application.getPreferences().getString(WELLKNOWN_ETAG_KEY);
            i("etag in preferences=" + etagFromPrefenreces);
            if (etagFromPrefenreces != null) {
                req.addHeader("If-None-Match", etagFromPrefenreces);
            }

            NetResponseData response = netConnection.getSyncResponse(req);
            // Looked up by the lower-cased name "etag"; it is stored only after a fully successful
            // update.
            String eTag = response.getHeaders().get("ETag".toLowerCase());

            i("responsecode for GET wellknown/update=" + response.getCode());
            if (response.getCode() == HTTP_CODE_NOT_MODIFIED) {
                return false;
            }

            JSONObject responseJSON = (JSONObject) response.getBody();
            // A body that did not parse as JSON is reported, and the ETag is left unchanged, so
            // the next check asks again.
            if (responseJSON == null) {
                GAManager.sendErrorStatic(application, "json_parse_error", " " + response.getUrl());
                return false;
            }

            JSONObject files = getUpdatedItems(responseJSON);
            i("responseJSON=" + responseJSON);

            // The flag is read again, from this subsystem's preferences, to choose the download
            // path.
            if (this.preferences.getBoolean("dma_use_cdn_wellknown", org.fenberex.dialmyapp.webview.BuildConfig.USE_WELLKNOWN_FROM_CDN)) {
                return requestWellknownUpdatesFromCDN(files, eTag, responseJSON);
            } else {
                return requestWellknownUpdatesByApi(files, eTag, responseJSON);
            }
        }
    }

    /**
     * The first pass downloads each changed file, checks it against the server hash and writes it
     * as "<path>.tmp". The second pass renames each tmp file over the live one. The server map and
     * ETag are saved only if no step failed, and listeners are not notified on this path.
     */
    private boolean requestWellknownUpdatesFromCDN(JSONObject files, String eTag, JSONObject responseJSON) throws IOException {
        boolean failed = false;
        for (Iterator<String> iterator = files.keys(); iterator.hasNext(); ) {
            try {
                String path = iterator.next();
                String newHash = responseJSON.optString(path);
                String md5Url = "https://" + RestClientConfiguration.getStorageServerHost(application, "wellknown_update") + "/assets/"+path + "?" + newHash;
                NetRequestData netRequestData = new NetRequestData(RequestMethod.GET, md5Url);
                netRequestData.setReportErrorIfServiceUnavailable(true);
                netRequestData.setMaxRetries(true);
                netRequestData.setParser(new ByteResponseParser());
                byte[] fileBytes = (byte[])netConnection.runSyncTask(netRequestData).getBody();
                i("Got file update: " + path );

                String md5Hash = md5(fileBytes);

                // A missing server hash or a mismatch returns false at once, before any file is
                // moved into place and before the ETag is stored. md5 gives lower case, so the
                // comparison ignores case.
                if(TextUtils.isEmpty(newHash) || !newHash.equalsIgnoreCase(md5Hash)){
                    i("hash of the file " + path + " from server and from wellknown is not equal, quitting hash in wellknown: "+newHash + " hash from file:"+md5Hash);
                    return false;
                }
                // writeFile resolves the path inside the folder, so a path that escapes it throws
                // and marks this file as failed.
                writeFile(path+".tmp", fileBytes);

            } catch (Exception e) {
                e(e);
                failed = true;
            }
        }

        i("All files are retrieved, and stored as a tmp files. Will move it to prod");

        for (Iterator<String> iterator = files.keys(); iterator.hasNext(); ) {
            try {
                String path = iterator.next();
                String newFileHash = responseJSON.optString(path);
                File file = resolveInWellknown(path+".tmp");
                File actualFile = resolveInWellknown(path);

                // renameTo may not replace an existing file, so the old file is removed first; a
                // file whose download failed has no tmp file and keeps its old copy.
                if (actualFile.exists() && file.exists()) {
                    actualFile.delete();
                }

                // A file whose download threw has no tmp file, so renameTo returns false and the
                // update counts as failed.
                boolean success = file.renameTo(actualFile);
                if(success){
                    i("file "+ path +".tmp" + " renamed to  " + path   );
                    // The in-memory map takes the new hash at once; the map saved below is the
                    // server's whole map.
                    json.put(path, newFileHash);
                } else {
                    i("failed to rename file "+ path +".tmp" + " renamed to  " + path   );
                    failed = true;
                }

            } catch (Exception e) {
                e(e);
                failed = true;
            }
        }

        // Reads as ((files non-empty) or ETag non-empty) and no failure. The saved server map
        // becomes the local manifest on the next start.
        if ((files!= null && files.length()>0 || !TextUtils.isEmpty(eTag)) && !failed) {
            writeContentToWellknownJson(responseJSON);
            i("wellknown store eTag=" + eTag);
            this.application.getPreferences().putString(WELLKNOWN_ETAG_KEY, eTag);
        }
        return !failed;
    }

    /**
     * Encodes with the platform default charset.
     */
    private void writeFile(String path, String value) throws IOException {
        writeFile(path, value.getBytes());
    }

    /**
     * Writes the bytes under the write lock. Anything already at the path that is a directory is
     * deleted first, and missing parents are created, so nested paths such as "css/main.css" work.
     */
    private void writeFile(String path, byte[] bytes) throws IOException {
        lock.writeLock().lock();
        try {
            File file = resolveInWellknown(path);
            if (file.exists() && file.isDirectory()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            i("writing file " + file);
            IOUtils.copy(new ByteArrayInputStream(bytes), fos);
            i("copied file to " + file);
            fos.close();
            i("closed file " + file);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Canonicalizes both the folder and the target, so ".." and links are resolved before the
     * prefix check. For example, "js/a.js" gives "<folder>/js/a.js", while "../prefs.xml" lands
     * outside and throws. Requiring the trailing separator also rejects the folder itself and a
     * sibling such as "wellknown2".
     */
    private File resolveInWellknown(String path) throws IOException {
        File base = wellknown.getCanonicalFile();
        File file = new File(wellknown, path).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Path is outside of the wellknown folder: " + path);
        }
        return file;
    }

    /**
     * Returns the 32-character lower-case hex digest, or "" if MD5 is unavailable, which never
     * equals a non-empty server hash.
     */
    public static String md5(final byte[] input) {
        String md5 = "";
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Update message digest with the input bytes
            digest.update(input);
            //Converts message digest value in base 16 (hex)
            byte[] messageDigest = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending, e.g. byte -1 gives
                // "ff", and padding turns 0x0A into "0a", so each byte gives two digits.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * One POST carries the map of changed paths, and the reply maps "path@hash" keys to Base64
     * file contents. Each file is written in place, its manifest entry updated and listeners
     * notified. The server map and ETag are saved only if nothing failed.
     */
    private boolean requestWellknownUpdatesByApi(JSONObject files, String eTag, JSONObject responseJSON) throws IOException {
        boolean failed = false;
        NetRequestData netRequestData = new NetRequestData(RequestMethod.POST, "/wellknown/update?exactly-as=true");
        // The body is the getUpdatedItems map: "" for a new path, the old local hash for a changed
        // one.
        netRequestData.setBody(files.toString());
        netRequestData.setReportErrorIfServiceUnavailable(true);
        netRequestData.setMaxRetries(true);
        netRequestData.setParser(new JsonResponseParser());
        JSONObject updateResponse = (JSONObject) netConnection.runSyncTask(netRequestData).getBody();

        //If response wasn't retrieved don't update etag
        if (updateResponse == null) {
            return false;
        }

        i("Got files update: " + updateResponse.length() + " eTag=" + eTag);
        for (Iterator<String> iterator = updateResponse.keys(); iterator.hasNext(); ) {
            String pathWithHash = iterator.next();
            // Splits at the first '@', e.g. "js/a.js@9f1c" gives path "js/a.js" and hash "9f1c".
            int hashIndex = pathWithHash.indexOf('@');
            String newFileHash = pathWithHash.substring(hashIndex + 1);
            String path = pathWithHash.substring(0, hashIndex);
            i("Got file update: " + path);
            try {
                // Throws for a path outside the folder; the exception is caught below and marks
                // the cycle failed.
                File file = resolveInWellknown(path);
                lock.writeLock().lock();
                try {
                    // Decoding, writing and the manifest update share one write lock, so getStream
                    // cannot read a partly written file.
                    byte[] data = Base64.decode(updateResponse.getString(pathWithHash), Base64.DEFAULT);
                    if (file.exists() && file.isDirectory()) {
                        file.delete();
                    }
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    IOUtils.copy(new ByteArrayInputStream(data), fos);
                    fos.close();
                    json.put(path, newFileHash);

                } finally {
                    lock.writeLock().unlock();
                }
                // A listener returning true counts as a failure, which keeps the server map and
                // ETag from being saved.
                failed |= notifyAllListeners(file, path, newFileHash);
            } catch (Exception e) {
                e(e);
                failed = true;
            }
        }

        // The same save rule as the CDN path.
        if ((updateResponse != null && updateResponse.length() > 0 || !TextUtils.isEmpty(eTag)) && !failed) {
            writeContentToWellknownJson(responseJSON);
            i("wellknown store eTag=" + eTag);
            this.application.getPreferences().putString(WELLKNOWN_ETAG_KEY, eTag);
        }
        return !failed;
    }

    /**
     * Builds the request map: a path missing locally maps to "", and a path whose local value
     * differs maps to the old local value. Unchanged paths and paths known only locally are left
     * out. E.g. local {"a.js":"111","c.js":"444"} and server
     * {"a.js":"222","b.css":"333","c.js":"444"} give {"a.js":"111","b.css":""}.
     */
    private JSONObject getUpdatedItems(JSONObject responseJSON) {
        JSONObject files = new JSONObject();
        Iterator<String> responseKeys = responseJSON.keys();
        while (responseKeys.hasNext()) {
            try {
                String path_to_save_in_wellknown = responseKeys.next();
                //there is no such key in wellknown
                if (!json.has(path_to_save_in_wellknown)) {
                    i("New item in wellkonwn=" + path_to_save_in_wellknown + ":" + responseJSON.get(path_to_save_in_wellknown));
                    files.put(path_to_save_in_wellknown, "");
                }
                //there is such key, but it have different md5 value - meaning it was change and need to be updated
                else if (!json.get(path_to_save_in_wellknown).equals(responseJSON.get(path_to_save_in_wellknown))) {
                    i("Updated item in wellkonwn=" + path_to_save_in_wellknown + ":" + responseJSON.get(path_to_save_in_wellknown));
                    files.put(path_to_save_in_wellknown, json.get(path_to_save_in_wellknown));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return files;
    }

    /**
     * A client out of scope gets no update: the next run is rescheduled and null returned.
     * Otherwise the constant "wellknown" is passed on as the value to send.
     */
    @Override
    protected Object wantToSend() {
        if (!ConfigurationDataManager.isClientInScope(application)) {
            scheduleNextUpdate();
            return null;
        }
        return wantToSend(CONSTANT_DATA);
    }

    @Override
    protected Object wantToSend(String currentUserData) {
        return currentUserData;
    }

    /**
     * Maps the URL to a name starting with "/". It serves the in-memory map for "/wellknown.json",
     * a downloaded file if one exists, or else the bundled asset of that name. Any other URL gives
     * null.
     */
    public byte[] getStream(String value) {
        i("Get stream: " + value);
        String name;
        if (isWellknownZipUrl(value)) {
            int ind = value.indexOf(".zip");
            name = value.substring(ind + 4);
        } else if (isWellknownHttpUrl(value)) {
            name = value.replaceFirst("(http|https)://.*/assets", "");
        } else {
            return null;
        }

        // The map is served from memory as UTF-8 JSON, not read from disk.
        if (json != null && "/wellknown.json".equalsIgnoreCase(name)) {
            try {
                return json.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e(e);
                return null;
            }
        } else {
            lock.readLock().lock();
            try {
                File file;
                try {
                    file = resolveInWellknown(name);
                } catch (IOException e) {
                    e(e);
                    return null;
                }
                // A missing file falls through, after the read lock is released, to the bundled
                // asset below; a read error returns null instead.
                if (file.exists()) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        FileInputStream fis = new FileInputStream(file);
                        IOUtils.copy(fis, out);
                        fis.close();
                        return out.toByteArray();
                    } catch (Exception e) {
                        e(e);
                        return null;
                    }
                }
            } finally {
                lock.readLock().unlock();
            }

        }
        return StreamUtils.getAssetAsByteArray(this.application, "http://anyhost/assets" + name);
    }

    public static boolean isWellknownHttpUrl(String value) {
        return value.matches("(http|https)://.*/assets.*");
    }

    /**
     * ORs every listener's result without stopping early, so each listener is called even after
     * one has returned true.
     */
    private boolean notifyAllListeners(final File file, final String path, final String md5) {
        boolean result = false;
        for (final WellknownListener listener : listeners) {
            result |= listener.onFileUpdated(file, path, md5);
        }
        return result;
    }

    /**
     * Its only caller treats a true return from onFileUpdated as a failure; only the API download
     * path calls listeners.
     */
    public static abstract class WellknownListener {
        public abstract boolean onFileUpdated(File file, String path, String md5);
    }

    /**
     * Wrapped so that add and remove are synchronized across threads.
     */
    private final Collection<WellknownListener> listeners = Collections.synchronizedCollection(new ArrayList<WellknownListener>());

    public void addListener(WellknownListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WellknownListener listener) {
        listeners.remove(listener);
    }

    /**
     * Saves the map in the current format under the write lock: encrypted through the application
     * helper when enabled, otherwise through writeJsonContent. Errors are only logged, so callers
     * carry on with the in-memory map.
     */
    private void writeContentToWellknownJson(JSONObject content) throws IOException {
        lock.writeLock().lock();
        try {
            if (BuildConfig.USE_ENCRYPTED_WELLKNOWN) {
                // When the target file is missing, the folder handle is rebuilt and the directory
                // recreated, so the write has a folder to go into.
                if (!wellknownJsonFileEncrypted.exists()) {
                    wellknown = new File(this.application.getConfiguration().getFilesDir(this.application), "wellknown");
                    wellknown.mkdirs();
                }
                BaseApplication.writeEncryptedFile(application, wellknown, "wellknown_encrypted.json", content.toString());
            } else {
                if (!wellknownJsonFileEnc.exists()) {
                    wellknown = new File(this.application.getConfiguration().getFilesDir(this.application), "wellknown");
                    wellknown.mkdirs();
                    wellknownJsonFileEnc = new File(wellknown, "wellknown_enc.json");
                }
                writeJsonContent(wellknownJsonFileEnc, content);
            }

        } catch (GeneralSecurityException e) {
            BaseApplication.i("Cannot write to the file: " + e);
        } catch (IOException e) {
            BaseApplication.i("Cannot write to the file: " + e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void writeJsonContent(File target, JSONObject content) throws IOException {
        FileOutputStream fos = new FileOutputStream(target);
        // The JSON text goes through the application's encode, the counterpart of the decode used
        // in configure, and is written in the default charset.
        IOUtils.copy(new StringReader(BaseApplication.encode(content.toString())), fos, Charset.defaultCharset());
        fos.close();
    }

    /**
     * Checks each manifest entry against the downloaded file or, when there is none, the bundled
     * asset. Returns false at the first missing content, hash mismatch or read error.
     */
    private boolean checkWellknownDataIntegrity() {
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            try {
                String path = iterator.next();
                String expectedFileHash = json.getString(path);

                byte[] data = null;
                File file = new File(wellknown, path);
                if (file.exists()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    FileInputStream fis = new FileInputStream(file);
                    IOUtils.copy(fis, out);
                    fis.close();
                    data = out.toByteArray();
                } else {
                    String urlOfFile = "http://anyhost/assets/" + path;
                    data = StreamUtils.getAssetAsByteArray(this.application, urlOfFile);
                }
                if (data == null) {
                    return false;
                } else {
                    String actualFileHash = md5(data);
                    if (!expectedFileHash.equalsIgnoreCase(actualFileHash)) {
                        return false;
                    }
                }
            } catch (JSONException e) {
                e(e);
                return false;
            } catch (IOException e) {
                e(e);
                return false;
            }
        }
        return true;
    }

    private File wellknownJsonFileEncrypted;
    /**
     * Rebuilds the manifest from entries whose content, read from the downloaded file or else the
     * bundled asset, still hashes to the recorded value. When any entry is missing or mismatched,
     * the rebuilt map replaces the current one and is saved. Dropped paths then count as new in
     * the next diff and are downloaded again. An entry whose read throws is left out, but that
     * alone does not trigger the rewrite.
     */
    private void recalculateWellknownHashes() {
        boolean dataIntegrity = true;
        JSONObject newWellknown = new JSONObject();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            try {
                String path = iterator.next();
                String expectedFileHash = json.getString(path);

                byte[] data = null;
                File file = new File(wellknown, path);
                if (file.exists()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    FileInputStream fis = new FileInputStream(file);
                    IOUtils.copy(fis, out);
                    fis.close();
                    data = out.toByteArray();
                } else {
                    String urlOfFile = "http://anyhost/assets/" + path;
                    data = StreamUtils.getAssetAsByteArray(this.application, urlOfFile);
                }
                if (data == null) {
                    dataIntegrity = false;
                } else {
                    String actualFileHash = md5(data);
                    if (!expectedFileHash.equalsIgnoreCase(actualFileHash)) {
                        dataIntegrity = false;
                    } else {
                        newWellknown.put(path, expectedFileHash);
                    }
                }
            } catch (JSONException e) {
                e(e);
            } catch (IOException e) {
                e(e);
            }
        }
        if (!dataIntegrity) {
            try {
                json = newWellknown;
                writeContentToWellknownJson(json);
            } catch (IOException e) {
                e(e);
            }
        }
    }
}
