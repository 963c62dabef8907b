/*
 * Keeps the app's company profiles and phone numbers in one shared CompanyProfileManagerState. On
 * configure, that state is loaded from the address book file; predefined profiles are merged in on
 * first launch, after a package replacement, or once after a lookup miss. Each profile's full JSON
 * lives in its own file under "profiles.dir" and is read lazily through two LRU caches: one with
 * the whole object and one with a four-field summary. Periodic sends refresh from the CDN when a
 * preference allows it, and "update" or "force_update" messages trigger per-profile updates.
 * Changed phone numbers are then passed to registered listeners.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.OnAirManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class CompanyProfileManager extends ValueReportingSubsystem {
    public static final String NAME = "CompanyProfileManager";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = 1000l * 60 * 60 * 24;

    private final static int FIRST_LAUNCH_UPDATE_DELAY = 60;

    /**
     * Broadcast at the end of configure, whether or not any saved state was found.
     */
    public static final String ADDRESS_BOOK_LOADED = "ADDRESS BOOK LOADED";
    /**
     * Broadcast only from the success callback of a predefined commit.
     */
    public static final String PREDEFINED_LOADED = "PREDEFINED LOADED";
    public static final String PREDEFINED_NOT_LOADED = "PREDEFINED NOT LOADED";

    public static final String USE_DRAFT_PROFILES = "USE_DRAFT_PROFILES";
    private static final String EXTERNALLY_SUPPLIED_PREDEFINED_FILE = "dma.external.predefined.json";

    /**
     * Receives contact data from syncContacts; at most one Sync is installed at a time, as
     * enforced by setSync.
     */
    public interface Sync {
        void syncContacts(String data, final boolean deleteOld);
    }

    public interface Listener {
        void onUpdate(HashSet<String> phones);
    }

    /**
     * Shared by getProfile(String) and getPhoneWithoutServerCall. The first miss in either one
     * uses up the single predefined reload for both.
     */
    private boolean predefinedAlreadyCalled = false;

    /**
     * Every access to this list synchronizes on the list itself.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    private OnAirManager onAirManager;
    private Sync sync;
    public BloomerManager bloomerManager;

    protected PrefetchManager prefetchManager;
    protected NetConnection netConnection = NetConnection.getInstance(application);

    /**
     * Backed by the private SharedPreferences file "UserDataManager".
     */
    private final PreferencesHolder userPrefs;

    @Override
    protected void configure() {
        super.configure();

        // A null result is treated as "no saved state", and the state keeps whatever it held at
        // construction.
        final String state_json = StreamUtils.getStreamContents(CompanyProfileManager.getAddressBookFile(application));
        i("address_book found=" + state_json);

        String json_to_load = state_json;

        // A "v1_" prefix marks encoded content. Only the text after the prefix is passed to
        // BaseApplication.decode; unprefixed content is loaded as it is.
        if(state_json != null && state_json.startsWith("v1_")){
            String replaced = state_json.replaceFirst("v1_", "");
            try {
                json_to_load = BaseApplication.decode(replaced);
            } catch (UnsupportedEncodingException ignored) {
                // On a decoding failure nothing is loaded, but the broadcast below still goes out.
                json_to_load = null;
                BaseApplication.i("failed to load address_book");
            }
        }

        if(json_to_load != null) {
            state.load(json_to_load);
        }

        application.debugBroadcast(ADDRESS_BOOK_LOADED);

        if(isFirstLaunch()){
            updateFromPredefined(true);
        }
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();

        // A new package may ship a newer predefined asset; it is committed only if its "time" is
        // greater than state.version.
        updateFromPredefined(true);
    }

    /**
     * Parses the predefined JSON into a temporary state and commits it into the live state. The
     * version is taken from the "time" field of the bundled config.json. For example, with
     * checkVersion true, a time of 200 over a state.version of 150 loads, while 150 against 150 is
     * skipped. A JSONException drops the whole update silently and leaves the state as it was.
     */
    private void updateFromPredefined(boolean checkVersion) {
        String predefinedJson = getPredefined(application);
        if (predefinedJson != null) {
            // A separate state means a parse failure partway through never touches the live state.
            final CompanyProfileManagerState tempState = new CompanyProfileManagerState(this);

            try {
                String s = StreamUtils.getStreamContents(StreamUtils.openAsset(application, "asset:///local/config.json"));
                // optLong gives 0 when "time" is absent, so with checkVersion set such an asset
                // never beats a state version of 0 or more.
                tempState.version = new JSONObject(s).optLong("time");

                if(!checkVersion || tempState.version > state.version){
                    i("loading update from predefined as update.verion=" + tempState.version + " and state.version=" + state.version + " and loaded=" + checkVersion);

                    tempState.loadUpdateFromJson(new JSONObject(predefinedJson));
                    state.commitUpdate(tempState, false, true, true, new ITypedCallback() {
                        @Override
                        public void onSucceed(Object result) {
                            for (CompanyProfile companyProfile : state.getCompanies()) {
                                i("Predefined: "+companyProfile.getName());
                            }

                            application.debugBroadcast(PREDEFINED_LOADED);
                        }
                    });
                }
                else{
                    i("not loading update from predefined as update.verion=" + tempState.version + " and state.version=" + state.version + " and loaded=" + checkVersion);

                }
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    protected boolean doSend(Object message) throws Exception {
        // The preference "DMA_USE_PROFILES_FROM_CDN" overrides the build default. When it is off,
        // nothing is fetched and the last-update time is not advanced, but the send still reports
        // success.
        boolean useNewLogic = application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN);

        if(useNewLogic){
            i("inside doSend before updateFullCDN");
            state.updateFullCDN(null, false, false, false, null);
            updateLastUpdateValue(System.currentTimeMillis());
        }

        return true;
    }

    @Override
    protected Object wantToSend() {
        // Always reports something to send; doSend decides whether any work is done.
        return true;
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        // 23 hours, one hour less than this class's DEFAULT_UPDATE_PERIOD.
        return CompanyProfileManagerState.DEFAULT_UPDATE_PERIOD;
    }

    private void createProfileShortcuts(String dir, JSONObject profilesData) {
        JSONArray profiles = profilesData.optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profileData = profiles.optJSONObject(i);
            if (profileData.has("shortcut_info")) {
                String profileName = profileData.optString("profile");
                JSONObject shortcutInfo = profileData.optJSONObject("shortcut_info");
                String shortcutName = shortcutInfo.has("name") ? shortcutInfo.optString("name") : profileName;
                String icon = shortcutInfo.optString("icon");
                if (!TextUtils.isEmpty(icon)) {
                    createProfileShortcut(profileName, shortcutName, new File(dir, icon));
                }
            }
        }
    }

    private void createProfileShortcut(String profileName, String shortcutName, File iconFile) {
        Bitmap bitmap;
        try (FileInputStream icon = new FileInputStream(iconFile)) {
            bitmap = BitmapFactory.decodeStream(icon);
        } catch (Exception e) {
            e("createProfileShortcut : shortcut icon issue : " + e);
            bitmap = null;
        }
        if (bitmap != null) {
            Intent shortcutIntent = getShortcutIntent(profileName);
            if (shortcutIntent != null) {
                application.createShortcut(shortcutName, bitmap, shortcutIntent);
            }
        }
    }

    private Intent getShortcutIntent(String profileName) {
        CompanyProfile profile = getProfile(profileName);
        if (profile == null) {
            return null;
        }
        String defaultUrl = "https://" + RestClientConfiguration.getAPIServerHost(application.getPreferences())
                + "/assets/lucy/standard.html?profile=" + MessageManager.encodeURIComponent(profileName);
        String profileView = profile.getProfileView();
        String url = !TextUtils.isEmpty(profileView) ? profileView : defaultUrl;
        return new Intent(application, ViewProfileActivity.class).putExtra("icon", profile.getLogo())
                .putExtra("title", profile.getName()).putExtra("url", url)
                .putExtra("no_title", profile.getJSON() != null && profile.getJSON().optBoolean("no-title"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The live state that every lookup, update and removal in this class goes through.
     */
    protected final CompanyProfileManagerState state = new CompanyProfileManagerState(this);

    public CompanyProfileManager(final Context context) {
        super(context, NAME, "<unused url>");

        // The user prefs are built here, after the superclass constructor has set application.
        userPrefs = new PreferencesHolder(application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));
    }

    @Override
    protected void onStartup() {
        super.onStartup();

        isFirstLaunch();
    }

    public void requestUpdate() {
        state.requestUpdate(false);
    }

    public PreferencesHolder getUserPrefs() {
        return userPrefs;
    }

    public static String getPredefined(BaseApplication application) {
        return application.getConfiguration().getPredefinedJsonContent(application);
    }

    public static File getAddressBookFile(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "address_book.json");
    }

    public static File getAddressBookFile2(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "address_book_2.json");
    }

    public ConcurrentHashMap<String, Object> getPhones() {
        return state.getPhones();
    }

    public CompanyPhone getPhone(final String number) {
        return getPhone(number, null);
    }

    /**
     * Delegates to the state; the callback form is how the state can report a result it doesn't
     * have yet.
     */
    public CompanyPhone getPhone(final String number,  ITypedCallback<CompanyPhone> callback) {
        return state.getPhone(number, callback);
    }

    /**
     * On a miss, the predefined profiles are loaded (if newer than the state) and the lookup
     * runs again, once per manager instance, because of predefinedAlreadyCalled. The flag is not
     * synchronized.
     */
    public CompanyPhone getPhoneWithoutServerCall(final String number) {
        CompanyPhone phone = state.getPhoneWithoutServerCall(number);
        if(phone == null && predefinedAlreadyCalled == false){
            predefinedAlreadyCalled = true;
            updateFromPredefined(true);

            phone = state.getPhoneWithoutServerCall(number);

        }
        return phone;
    }

    /**
     * Legacy profile file holding plain JSON. The name is UTF-8 encoded, then converted to
     * URL-safe Base64 without padding or line breaks, so "ab" becomes "YWI". The directory is
     * created on each call if it is missing.
     */
    public File getCompanyFile(String name) {
        File dir = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        dir.mkdirs();
        String encodedName = null;
        try {
            encodedName = Base64.encodeToString(name.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException ignored) {
        }
        return new File(dir, encodedName);
    }

    /**
     * Same naming as getCompanyFile with a "v1_" prefix, so "ab" becomes "v1_YWI". loadProfile
     * expects encoded content in this file, and removeCompany deletes it.
     */
    public File getCompanyFileV1(String name) {
        File dir = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        dir.mkdirs();
        String encodedName = null;
        try {
            encodedName = "v1_" + Base64.encodeToString(name.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException ignored) {
        }
        return new File(dir, encodedName);
    }

    public void getProfile(final String id, final ITypedCallback<CompanyProfile> callback) {
        getProfile(id, false, callback);
    }

    public void getProfile(final String id,boolean loadFromServer, final ITypedCallback<CompanyProfile> callback) {
        state.getProfile(id, loadFromServer, callback);
    }

    public void getProfileFromJsonURL(final String url, final ITypedCallback<CompanyProfile> callback) {
        state.requestProfileFromJSON(url, callback);
    }

    public Collection<CompanyProfile> getCompanies() {
        return state.getCompanies();
    }

    /**
     * Like getPhoneWithoutServerCall: on the first miss, predefined profiles are merged (if newer)
     * and the lookup is repeated once.
     */
    public CompanyProfile getProfile(final String id) {
        CompanyProfile company = state.getProfile(id);
        if(company == null && predefinedAlreadyCalled == false){
            predefinedAlreadyCalled = true;
            updateFromPredefined(true);

            company = state.getProfile(id);

        }
        return company;
    }

    public void updateProfiles(JSONArray ids, boolean force) {
        updateProfiles(ids, force, false, false);
    }

    /**
     * Builds an ordered, de-duplicated list of ids to fetch. A plain entry is always added. An
     * object entry maps ids to server versions, and an id from it is added only when the local
     * profile is missing or older. For example, ["a", {"b":5,"c":2}] with local b at version 3 and
     * c at version 2 yields a, b. If the list is empty, state.update is never called.
     */
    public void updateProfiles(JSONArray idsJson, boolean force, boolean useNewLogic, boolean lazyLoad) {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();

        for (int i = 0; i != idsJson.length(); ++i) {
            JSONObject object = idsJson.optJSONObject(i);
            if (object == null) {
                // Entries that are not objects are read as ids through optString.
                String id = idsJson.optString(i);
                if (id != null) {
                    ids.add(id);
                }
                continue;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A missing or non-numeric version reads as 0, so that id is added only if there
                // is no local profile or its version is negative.
                long version = object.optLong(key);
                // This lookup can trigger the one-time predefined merge.
                CompanyProfile profile = getProfile(key);
                BaseApplication.i("companyProfile " + key + " check for update required " + profile);
                if (profile == null || profile.getVersion() < version) {
                   if(profile != null) {
                       BaseApplication.i("companyProfile  " + key + "  version "+profile.getVersion()+" less then current from server:" + version);
                   }else{
                       BaseApplication.i("companyProfile " + key + " is null, so try to update");
                   }
                    ids.add(key);
                }
            }
        }

        if (!ids.isEmpty()) {
            state.update(ITypedCallback.NOOP, false, force, useNewLogic, lazyLoad, ids.toArray(new String[ids.size()]));
        }
    }

    public void update(ITypedCallback<String> updated, boolean setAddressBookDirty, boolean forceLoadProfiles,  String... codes) {
        state.update(updated, setAddressBookDirty, false, forceLoadProfiles, codes);
    }

    public void forceUpdateAllProfiles(ITypedCallback<String> updated, boolean forceLoadProfiles) {
        state.update(updated, false, true, false, forceLoadProfiles);
    }

    /**
     * Removes the profile from the state, from both caches and from its v1 file. A failed delete
     * is logged and not thrown. The state is not saved here; removeCompanyFromFS adds that step.
     */
    public void removeCompany(String name) {
        state.removeCompany(name);

        profileCache.remove(name);
        profileCacheLong.remove(name);

        try{
            File companyFile = getCompanyFileV1(name);
            if(companyFile != null) {
                companyFile.delete();
            }
        }catch (Throwable ignored){
            BaseApplication.i("Cannot remove profile file: " + ignored);
        }
    }

    public void removeCompanyFromFS(String name) {
        removeCompany(name);

        state.save();
    }

    public void removePhone(String phone) {
        state.removePhone(phone);
    }

    /**
     * On a cache miss the summary is built from disk. The cache's create never returns null, so an
     * id without a readable file gets an empty object.
     */
    JSONObject getShortJSON(String id) {
        return profileCache.get(id);
    }

    /**
     * Returns the full profile JSON, or null when no readable file exists. When it succeeds, it
     * also refreshes the summary cache so that a later getShortJSON doesn't read the file again.
     */
    JSONObject getJSON(String id) {
        JSONObject jo = profileCacheLong.get(id);

        JSONObject simpleProfile = new JSONObject();
        if(jo != null) {
            try {
                simpleProfile.put("profile", jo.optString("profile"));
                simpleProfile.put("logo", jo.optString("logo"));
                simpleProfile.put("search-title", jo.optString("search-title"));
                simpleProfile.put("version", jo.optString("version"));

                profileCache.put(id, simpleProfile);
            } catch (JSONException e) {
                BaseApplication.i("exception while load profile "+id+"  ex=" + e);
            }
        }

        return jo;
    }

    /**
     * Caches the four-field summary under the JSON's own "profile" value, not under the file name,
     * then writes the encoded JSON to the given file. IO and JSON errors are logged and swallowed.
     */
    void save(final File file, final JSONObject json) {
        try {


            String jsonStr = json.toString();

            JSONObject simpleProfile = new JSONObject();
            simpleProfile.put("profile", json.optString("profile"));
            simpleProfile.put("logo", json.optString("logo"));
            simpleProfile.put("search-title", json.optString("search-title"));
            simpleProfile.put("version", json.optString("version"));

            profileCache.put(json.optString("profile"), simpleProfile);

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fileOutputStream);
            pw.print(BaseApplication.encode(jsonStr));
            pw.flush();
            pw.close();

        } catch (IOException e) {
            BaseApplication.e("exception in storing profile=" + e);
        } catch (JSONException e) {
            BaseApplication.e("exception in storing profile=" + e);
        }
    }

    /**
     * Does nothing until a Sync has been set.
     */
    void syncContacts(final String data, final boolean clearContactTag) {
        if (sync != null)
            sync.syncContacts(data, clearContactTag);
    }

    public Sync getSync() {
        return sync;
    }

    /**
     * Passing null clears the Sync. Replacing one non-null Sync with another throws
     * IllegalStateException, so the current one must be cleared first.
     */
    public void setSync(Sync sync) {
        if (sync != null && this.sync != null)
            throw new IllegalStateException();
        this.sync = sync;
    }

    @Override
    public void onMessage(JSONObject message) {
        // Both commands need a "profiles" array; without one the message is ignored.
        // "force_update" differs only in passing force=true.
        final String cmd = message.optString("cmd");
        if ("update".equals(cmd)) {
            JSONArray ids = message.optJSONArray("profiles");
            if (ids != null) {
                i("updating profiles - " + ids);
                updateProfiles(ids, false);
            }
        }
        if ("force_update".equals(cmd)) {
            JSONArray ids = message.optJSONArray("profiles");
            if (ids != null) {
                i("updating profiles - " + ids);
                updateProfiles(ids, true);
            }
        }
    }

    public void resetSince() {
        // With version 0, the next predefined check loads any asset whose "time" is positive.
        state.version = 0;
    }

    public void addListener(final Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(final Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Takes phone numbers separated by newlines, so "123\n456\n123" becomes {123, 456}. Null or
     * empty input notifies no one. Listeners are called while the list lock is held.
     */
    public void notifyUpdate(final String changes) {
        if (!TextUtils.isEmpty(changes)) {
            final HashSet<String> phones = new HashSet<String>(Arrays.asList(changes.split("\n")));
            synchronized (listeners) {
                for (final Listener listener : listeners) {
                    listener.onUpdate(phones);
                }
            }
        }
    }

    /**
     * Each cache holds up to 400 entries, since LruCache counts each entry as size 1 by default.
     */
    private static final int DEFAULT_LRU_CACHE_SIZE = 400;

    /**
     * Summary cache with "profile", "logo", "search-title" and "version" only. Its create always
     * returns an object, empty when loading fails, so a miss for an unknown id caches that empty
     * object.
     */
    LruCache<String, JSONObject> profileCache = new LruCache<String, JSONObject>(DEFAULT_LRU_CACHE_SIZE) {
        @Override
        protected JSONObject create(final String key) {
            CompanyProfileManager.this.i("creating JSON object for key=" + key);
            JSONObject result = loadProfile(key);
            JSONObject simpleProfile = new JSONObject();
            if(result != null) {
                try {
                    simpleProfile.put("profile", result.optString("profile"));
                    simpleProfile.put("logo", result.optString("logo"));
                    simpleProfile.put("search-title", result.optString("search-title"));
                    simpleProfile.put("version", result.optString("version"));
                } catch (JSONException e) {
                    BaseApplication.i("exception while load profile "+key+"  ex=" + e);
                }
            }

            return simpleProfile;
        }
    };

    /**
     * Full-profile cache. When loadProfile returns null, get returns null and nothing is stored.
     */
    LruCache<String, JSONObject> profileCacheLong = new LruCache<String, JSONObject>(DEFAULT_LRU_CACHE_SIZE) {
        @Override
        protected JSONObject create(final String key) {
            CompanyProfileManager.this.i("creating JSON object long for key=" + key);
            return loadProfile(key);
        }
    };

    /**
     * Clears only the full-profile cache; the summary cache keeps its entries.
     */
    public void clearCaches(){
        profileCacheLong.evictAll();
    }

    public void clearCompanies() {
        getCompanies().clear();
    }

    /**
     * Reads the v1 file first, decoding it before parsing. The legacy plain-JSON file is tried
     * only when no v1 file exists, so a corrupt v1 file gives null rather than falling back. Any
     * parse or decode failure returns null.
     */
    private JSONObject loadProfile(String id) {
        i("loading JSON object for key=" + id);

        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for(StackTraceElement el: elements){
            i(el.toString());
        }

        File file = getCompanyFileV1(id);
        if (file.exists()) {
            String json = StreamUtils.getStreamContents(file);
            try {
                json = BaseApplication.decode(json);
                return new JSONObject(json);

            } catch (JSONException e) {
                BaseApplication.e("exception in retrieving profile JSONException=" + e);
            } catch (UnsupportedEncodingException e) {
                BaseApplication.e("exception in retrieving profile decoding error=" + e);
            } catch (IllegalArgumentException e){
                BaseApplication.e("load profile; decoding error: " + e.getLocalizedMessage() + "; toDecode: " + json);
            }
        }
        else{
            file = getCompanyFile(id);
            if (file.exists()) {
                String json = StreamUtils.getStreamContents(file);
                try {
                    return new JSONObject(json);
                } catch (JSONException e) {
                }
            }

        }
        return null;
    }


}
