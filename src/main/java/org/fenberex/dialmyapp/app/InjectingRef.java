/*
 * Lazily creates and tears down the app's injectable components, one set per application context,
 * and also runs the SDK start-up sequence. A static identity map gives each application context
 * one Manager. Manager.get picks a SubsystemRef, ApplicationRef or Default ref from the requested
 * class, caches it by class name, and the ref builds its single instance through reflection. Every
 * ref registers itself in creation order so that destroyAll can tear them down newest first.
 * defineApplication must run first, because it records the application class that
 * getApplicationInstance builds; after a delay it extracts the referrer, runs first-launch logic
 * and reschedules periodic background work.
 */
package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.auth.ITokenVerification;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;

/**
 * Holds at most one instance of T, created on the first get; subclasses decide in create how it is
 * built and may extend init and destroy.
 */
public abstract class InjectingRef<T extends Injectable> {
    public static final String REF_CREATED = "Ref created";
    public static final String REF_DESTROYED = "Ref destroyed";
    /**
     * Keys are compared by identity and are always application contexts, because getManager
     * converts any context first. All access synchronizes on the map itself.
     */
    private static final IdentityHashMap<Context, Manager> map = new IdentityHashMap<Context, Manager>();

    public static final String RATE_CHANNEL_ID = "org.fenberex.dialmyapp.app.rate_channel";
    public static final String RATE_CHANNEL_NAME = "Rate channel";
    public static final String INFO_CHANNEL_ID = "org.fenberex.dialmyapp.app.info_channel";
    public static final String INFO_CHANNEL_NAME = "Info channel";
    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_ID = "org.fenberex.dialmyapp.app.start_page_from_background_channel";
    public static final String START_PAGE_FROM_BACKGROUND_CHANNEL_NAME = "DMA info channel";
    public static final String RINGER_ALARM_CHANNEL_ID = "org.fenberex.dialmyapp.app.ringer_channel";
    public static final String RINGER_ALARM_CHANNEL_NAME = "DMA alarm channel";

    /**
     * Delay before the start-up task posted by defineApplication runs.
     */
    private static final int INITIALIZE_PHONE_DELAYED = 1000 * 10;//10 seconds
    private static final int DELAY_EXTRACT_REFERRER = 1000 * 2;//2 seconds

    /**
     * Uses double-checked locking. The volatile instance is read once without a lock. Only when it
     * is null does the method lock this ref and read it again, so several threads racing on the
     * first call trigger init once, and later calls take no lock.
     */
    public final T get(final Context context) {
        final Injectable exists = instance;
        if (exists == null) {
            synchronized (this) {
                final Injectable ref = instance;
                // init stores the new instance in the field before returning it, so any caller
                // waiting on the lock sees it on its second read.
                return (T) (ref != null ? ref : init(context));
            }
        }

        return (T)exists;
    }

    /**
     * getManager creates an empty Manager if none exists yet, so this returns false both before
     * defineApplication and before the application has been built.
     */
    public static boolean ifApplicationDefined(final Context context) {
        return getManager(context).applicationInstance != null;
    }

    public static void defineApplication(final Context context, Class<? extends BaseApplication> applicationClass) {
        defineApplication(context, applicationClass, null);
    }

    public static void defineApplication(final Context context, Class<? extends BaseApplication> applicationClass, String appPackage) {
        defineApplication(context, applicationClass, appPackage, null);
    }

    /**
     * Stores the application class and the optional token verifier on the Manager, persists
     * appPackage, creates notification channels on a separate thread, and posts the start-up task.
     * When called on a background thread, it blocks in Looper.loop until that task quits the
     * looper.
     */
    public static void defineApplication(final Context context, Class<? extends BaseApplication> applicationClass, String appPackage, ITokenVerification verification) {
        getManager(context).applicationClass = applicationClass;
        getManager(context).tokenVerification = verification;
        // A Handler needs a looper on the current thread; without one, the Handler constructor
        // below would throw on a plain background thread.
        if(Looper.myLooper() == null)
            Looper.prepare();
        Handler handle = new Handler(Looper.myLooper());
        if(appPackage != null){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The value is written only when it differs from the stored one, so the synchronous
            // commit does not run on every start.
            if(!appPackage.equals(prefs.getString("DMA_appPackage", null))){
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DMA_appPackage", appPackage);
                editor.commit();
            }


        }

        // Notification channels exist only from API 26 (O), hence the version check inside the
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    createNotificationChannel(context);
            }
        }).start();

        // Runs on the calling thread's looper after INITIALIZE_PHONE_DELAYED, which is 10000 ms.
        handle.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BaseApplication.i("starting defining app in InjectingRef");
                            ReferrerExtractRunnable extractReferrer = new ReferrerExtractRunnable(context);
                            // Referrer extraction runs even when DMA is stopped; every step after
                            // the stopped check is skipped in that case.
                            extractReferrer.run();
                            if (DMAController.getStoppedState(context)) {
                                return;
                            }
                            // Can be null, because getApplicationInstance returns null instead of
                            // throwing; the value is passed on to removeOldAlarmsIfAny unchanged.
                            BaseApplication applicationInstance = InjectingRef.getApplicationInstance(context);
                            IntercommunicationHelper.checkFirstTimeLaunchLogic(context);
                            PhoneNumberDetectionManager manager = new PhoneNumberDetectionManager(context);
                            manager.getOwnNumber();//Init phone number detection
                            InjectingRef.removeOldAlarmsIfAny(context, applicationInstance);
                            // Runs only when filtering of the user's own number is enabled and the
                            // server has stored no owner wildcard. It then seeds a single
                            // match-all pattern and asks UserDataManager to schedule its next
                            // update.
                            if (applicationInstance != null && applicationInstance.getConfiguration().shouldFilterUserPhoneNumber() &&
                                    applicationInstance.getPreferences().getStringSet("OWNER_WILDCARD_FROM_SERVER").size() == 0) {
                                Set<String> ownerNumberSet = new HashSet<>();
                                String wildcard[] = {"(.*)"};

                                for (int i = 0; i < wildcard.length; i++) {
                                    ownerNumberSet.add(wildcard[i]);
                                }
                                applicationInstance.getPreferences().putStringSet("OWNER_WILDCARD_FROM_SERVER", ownerNumberSet);

                                InjectingRef.getManager(context).get(UserDataManager.class).scheduleNextUpdate();

                            }
                        }catch (Throwable e){
                            // Any failure ends the start-up task here. The finally block still
                            // quits a background looper, so the caller does not stay blocked.
                            BaseApplication.e("Cannot start DMA"+e);
                        } finally {
                            // Ends the loop started below on a background thread, also when DMA is
                            // stopped. The main looper must never be quit.
                            if(!Looper.myLooper().equals(Looper.getMainLooper()))
                                Looper.myLooper().quit();
                        }

                    }
                }, INITIALIZE_PHONE_DELAYED);

        // On a background thread this blocks until the delayed task quits the looper. On the main
        // thread the method returns at once and the main loop runs the task later.
        if(!Looper.myLooper().equals(Looper.getMainLooper()))
            Looper.loop();

    }

    /**
     * Creates four channels. The alarm channel has low importance, no vibration and no lights. The
     * rate and info channels are low-importance and use createChannel's defaults. The start-page
     * channel is high-importance with an alarm-usage sound from the app's raw resources. Any
     * failure is logged and swallowed, so setting up channels never breaks the caller.
     */
    public static void createNotificationChannel(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel ringerAlarmChannel = new NotificationChannel(InjectingRef.RINGER_ALARM_CHANNEL_ID, InjectingRef.RINGER_ALARM_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            ringerAlarmChannel.enableVibration(false);
            ringerAlarmChannel.enableLights(false);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            ringerAlarmChannel.setSound(Uri.parse("android.resource:///lucy.me/raw/notification"), audioAttributes);
            notificationManager.createNotificationChannel(ringerAlarmChannel);

            notificationManager.createNotificationChannel(createChannel(InjectingRef.RATE_CHANNEL_ID, InjectingRef.RATE_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(createChannel(InjectingRef.INFO_CHANNEL_ID, InjectingRef.INFO_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));

            NotificationChannel channel = createChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID, InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            // If building or setting the sound throws, the error is logged and the channel is
            // still created, without that sound.
            try {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound), att);
            } catch (Exception e) {
                BaseApplication.i("create notification channel err: " + e.getLocalizedMessage());
            }

            notificationManager.createNotificationChannel(channel);
        }catch (Throwable e){
            BaseApplication.e("Could not create notification channel for some reason");
        }

    }

    /**
     * Shared defaults for the channels it creates: lights, vibration, a launcher badge and full
     * content on the lock screen.
     */
    private static NotificationChannel createChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                importance
        );
        channel.enableLights(true);
        channel.enableVibration(true);
        // Per the Android vibration pattern format, entries alternate off and on durations in
        // milliseconds, starting with a 100 ms pause.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    /**
     * Deletes the four named channels and then every other channel the app still has. Any error
     * while listing or deleting the rest is ignored. NotificationChannel exists only from API 26.
     */
    public static void removeNotificationChannel(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(InjectingRef.RINGER_ALARM_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(RATE_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(INFO_CHANNEL_ID);
        try{
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for(NotificationChannel chan : channels){
                notificationManager.deleteNotificationChannel(chan.getId());
            }
        }catch (Exception e){

        }

    }

    /**
     * Makes sure the cleanup and rescheduling run on the main thread. It runs at once when already
     * there; otherwise it is posted to the main looper and runs after this method returns.
     */
    public static void removeOldAlarmsIfAny(final Context context, final BaseApplication app) {
        Handler handle = new Handler(Looper.getMainLooper());
        // Looper.myLooper() is null on threads without a looper, so it is checked before the
        // comparison.
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            removeOldAlarmsIfAnyMainThread(context, app);
        }else {
            handle.post(new Runnable() {
                @Override
                public void run() {
                    removeOldAlarmsIfAnyMainThread(context, app);
                }
            });
        }

    }

    /**
     * Has two phases. First, a one-time cleanup guarded by "old_alarms_removed3": it cancels
     * leftover tagged work, optionally all work, and the wakeups of five named components. Second,
     * five components each get a repeating job on their first run, with the period from
     * getConfiguredUpdatePeriod; on later runs a one-off job is queued only when isNeedToUpdate
     * finds the last update stale.
     */
    private static void removeOldAlarmsIfAnyMainThread(final Context context, final BaseApplication app) {
        try {

            if (app.getPreferences().getBoolean("old_alarms_removed3", false)) {
                BaseApplication.i("old alarms already removed");
            } else {
                WorkManager manager = WakeUpServiceJob.getWorkManager(app);

                // Cancels the tags android-job-0 through android-job-99.
                for(int i=0; i<100; i++) {
                    manager.cancelAllWorkByTag("android-job-"+i);
                }
                if (BuildConfig.CAN_PRUNE_WORK) {
                    manager.cancelAllWork();
                    manager.pruneWork();
                }

                try {
                    BaseApplication.cancelWakeup("UserDataManager", context);
                    BaseApplication.cancelWakeup("PhoneNumberDetectionManager", context);
                    BaseApplication.cancelWakeup("WellknownManager", context);
                    BaseApplication.cancelWakeup("GCMManager", context);
                    BaseApplication.cancelWakeup("ConfigurationDataManager", context);
                    // The flag is set only after all five cancels succeed; an exception leaves it
                    // false, so the cleanup runs again on the next start.
                    app.getPreferences().putBoolean("old_alarms_removed3", true);
                } catch (Exception e) {
                    BaseApplication.i(e);
                }
            }

            // Example: on first start the flag is false, so a repeating UserDataManager job is
            // scheduled and the flag is set. On later starts, only a last update 2 or more days
            // old queues a one-off run.
            if (!app.getPreferences().getBoolean("new_alarm_created_UDM", false)) {
                WakeUpServiceJob.scheduleRepeatingJobWorkManager("UserDataManager", getConfiguredUpdatePeriod(app, "UserDataManager", UserDataManager.DEFAULT_UPDATE_PERIOD), new Bundle(), app);
                app.getPreferences().putBoolean("new_alarm_created_UDM", true);
            } else {
                if (isNeedToUpdate("UserDataManager_lastUpdate", app)) {
                    WakeUpServiceJob.scheduleJobOnceWorkManager("UserDataManager", new Bundle(), app);
                }
            }
            if (!app.getPreferences().getBoolean("new_alarm_created_PNDM", false)) {
                WakeUpServiceJob.scheduleRepeatingJobWorkManager("PhoneNumberDetectionManager", getConfiguredUpdatePeriod(app, "PhoneNumberDetectionManager", PhoneNumberDetectionManager.DEFAULT_UPDATE_PERIOD), new Bundle(), app);
                app.getPreferences().putBoolean("new_alarm_created_PNDM", true);
            } else {
                if (isNeedToUpdate("PhoneNumberDetectionManager_lastUpdate", app)) {
                    WakeUpServiceJob.scheduleJobOnceWorkManager("PhoneNumberDetectionManager", new Bundle(), app);
                }
            }
            if (!app.getPreferences().getBoolean("new_alarm_created_WM", false)) {
                WakeUpServiceJob.scheduleRepeatingJobWorkManager("WellknownManager", getConfiguredUpdatePeriod(app, "WellknownManager", WellknownManager.DEFAULT_UPDATE_PERIOD), new Bundle(), app);
                app.getPreferences().putBoolean("new_alarm_created_WM", true);
            } else {
                if (isNeedToUpdate("WellknownManager_lastUpdate", app)) {
                    WakeUpServiceJob.scheduleJobOnceWorkManager("WellknownManager", new Bundle(), app);
                }
            }
            if(app.getConfiguration().canRegisterPush()){
                app.getPreferences().getBoolean("new_alarm_created_GCM", false);
            }

            // Same pattern as above, for ConfigurationDataManager.
            if (!app.getPreferences().getBoolean("new_alarm_created_CDM", false)) {
                WakeUpServiceJob.scheduleRepeatingJobWorkManager("ConfigurationDataManager", getConfiguredUpdatePeriod(app, "ConfigurationDataManager", ConfigurationDataManager.DEFAULT_UPDATE_PERIOD), new Bundle(), app);
                app.getPreferences().putBoolean("new_alarm_created_CDM", true);
            } else {
                if (isNeedToUpdate("ConfigurationDataManager_lastUpdate", app)) {
                    WakeUpServiceJob.scheduleJobOnceWorkManager("ConfigurationDataManager", new Bundle(), app);
                }
            }
            // Same pattern as above, for CompanyProfileManager.
            if (!app.getPreferences().getBoolean("new_alarm_created_CPM", false)) {
                WakeUpServiceJob.scheduleRepeatingJobWorkManager("CompanyProfileManager", getConfiguredUpdatePeriod(app, "CompanyProfileManager", CompanyProfileManager.DEFAULT_UPDATE_PERIOD), new Bundle(), app);
                app.getPreferences().putBoolean("new_alarm_created_CPM", true);
            } else {
                if (isNeedToUpdate("CompanyProfileManager_lastUpdate", app)) {
                    WakeUpServiceJob.scheduleJobOnceWorkManager("CompanyProfileManager", new Bundle(), app);
                }
            }
        }catch (Exception e){
            // A null app or a scheduling error stops the pass here. Flags that were already
            // written stay set, so those components are not scheduled again as if new.
            BaseApplication.i(e);
        }
    }

    /**
     * A missing timestamp reads as 0, so a component that was never updated always qualifies.
     * Example: 49 h ago gives 176,400,000 ms, which is at least 172,800,000 and returns true; 47 h
     * ago returns false.
     */
    private static boolean isNeedToUpdate(String lastUpdate, BaseApplication app) {
        long currentUpdate = app.preferences.getLong(lastUpdate, 0L);
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - currentUpdate;
        return timeDiff >= TimeUnit.DAYS.toMillis(2);//2 days
    }

    /**
     * Reads the interval stored under "UPDATE_INTERVAL_FROM_SERVER_" plus the tag, falling back to
     * the component's default when none is stored.
     */
    protected static Long getConfiguredUpdatePeriod(BaseApplication app, String tag, Long def){
        return app.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_" + tag, def);
    }

    public static void destroyAll(Context context) {
        getManager(context).destroyAll();
    }

    /**
     * Returns null instead of throwing when DMA is stopped, when no application class is defined,
     * or when building the application fails.
     */
    public static BaseApplication getApplicationInstance(Context context) {
        try {
            if (DMAController.getStoppedState(context))
                return null;
            return getManager(context).getApplicationInstance();
        }catch (Throwable e){
            return null;
        }
    }

    /**
     * The registry for one application context. refs maps each class name to its ref. registered
     * lists every ref in construction order, for teardown.
     */
    public static class Manager {

        private final Context context;
        private final ConcurrentHashMap<String, InjectingRef> refs = new ConcurrentHashMap<String, InjectingRef>();
        private final CopyOnWriteArrayList<InjectingRef> registered = new CopyOnWriteArrayList<InjectingRef>();
        private Class<? extends BaseApplication> applicationClass;
        private BaseApplication applicationInstance;
        /**
         * True only while destroyAll is running.
         */
        private volatile boolean whileDestroy;
        private ITokenVerification tokenVerification;

        Manager(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        public <C> C get(Class<C> cls) {
            final boolean isApplication = BaseApplication.class.isAssignableFrom(cls);
            if (!isApplication) InjectingRef.getApplicationInstance(context);
            InjectingRef ref = refs.get(cls.getName());
            if (ref == null) {
                if (Subsystem.class.isAssignableFrom(cls)) {
                    ref = new SubsystemRef(this, cls);
                } else if (isApplication) {
                    ref = new ApplicationRef(this, cls);
                } else {
                    ref = new Default(this, cls);
                }

                // If two threads race on the same class, putIfAbsent keeps the first ref and the
                // loser adopts it. The losing ref stays in registered with a null instance, which
                // destroyAll skips.
                InjectingRef prev = refs.putIfAbsent(cls.getName(), ref);
                if (prev != null) ref = prev;
            }
            return (C) ref.get(context);
        }

        /**
         * Walks the registrations newest first, so refs created later are destroyed before those
         * created earlier.
         */
        public void destroyAll() {
            whileDestroy = true;
            for (int i = registered.size() - 1; i >= 0; i--) {
                InjectingRef ref = registered.get(i);
                final Injectable exists = ref.instance;
                if (exists != null) {
                    ref.instance = null;
                    ref.destroy(exists);

                    final String name = exists.getClass().getSimpleName();
                    BaseApplication.i(name + " destroyed");

                    if (BaseApplication.IS_TEST) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lucy.me.debug.events").putExtra("event", REF_DESTROYED).putExtra("name", name));
                    }
                }
            }
            // After teardown the Manager is removed from the static map. The next getManager
            // builds a fresh one with no application class, so defineApplication is needed again
            // before the application can be rebuilt.
            applicationInstance = null;
            refs.clear();
            registered.clear();
            whileDestroy = false;
            synchronized (map) {
                map.remove(context);
            }
        }

        public ITokenVerification getTokenVerification() {
            return tokenVerification;
        }

        /**
         * get(applicationClass) builds the application through ApplicationRef. The field returned
         * afterwards is set only through checkApplicationInstance.
         */
        public BaseApplication getApplicationInstance() {
            if (applicationInstance != null) return applicationInstance;
            if (applicationClass == null) throw new IllegalStateException("Application class not defined");
            try {
                InjectingRef.getManager(context).get(applicationClass);
                return applicationInstance;
            } catch (Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create application: " + applicationClass.getSimpleName(), e);
                // The cast holds because Default.create catches checked exceptions, so only
                // unchecked ones can reach this point.
                throw (RuntimeException) e;
            }
        }

        /**
         * Accepts the application only once; registering while one is already set throws
         * IllegalStateException.
         */
        void checkApplicationInstance(BaseApplication application) {
            if (applicationInstance != null) throw new IllegalStateException();
            applicationInstance = application;
        }

        /**
         * Builds or fetches each class in array order.
         */
        public void get(Class[] injectable) {
            for (Class cls : injectable) {
                get(cls);
            }
        }
    }

    /**
     * Always uses the application context as the key, so activities, services and receivers share
     * one Manager and its components.
     */
    public static Manager getManager(Context context) {
        synchronized (map) {
            final Context ctx = context.getApplicationContext();
            Manager m = map.get(ctx);
            if (m == null) {
                m = new Manager(ctx);
                map.put(ctx, m);
            }
            return m;
        }
    }

    /**
     * Volatile so that the unlocked read in get sees a fully published instance.
     */
    protected volatile T instance;

    private final Manager manager;

    /**
     * Each ref adds itself to registered as it is constructed, which fixes the teardown order used
     * by destroyAll.
     */
    protected InjectingRef(Manager manager) {
        this.manager = manager;
        manager.registered.add(this);
    }

    /**
     * The base version only drops the reference; ApplicationRef extends it.
     */
    protected void destroy(T exists) {
        this.instance = null;
    }

    /**
     * Called from get while holding this ref's lock. It builds with the application context and
     * stores the result in instance before logging and returning it.
     */
    protected T init(Context context) {
        final T injectable = create(context.getApplicationContext());

        instance = injectable;
        BaseApplication.i("@Injector "+injectable.getName() + " created");

        if (BaseApplication.IS_TEST) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lucy.me.debug.events").putExtra("event", REF_CREATED).putExtra("name", injectable.getName()));
        }

        return injectable;
    }

    protected abstract T create(final Context ctx);

    /**
     * Builds T through reflection, from a constructor that takes a single Context.
     */
    private static class Default<T extends Injectable> extends InjectingRef<T> {

        private final Class<T> cls;

        public Default(Manager injectorManager, Class<T> cls) {
            super(injectorManager);
            this.cls = cls;
        }

        protected T create(Context ctx) {
            try {
                // A class without a (Context) constructor throws NoSuchMethodException here; it is
                // caught below and create returns null.
                Constructor<T> constructor = cls.getDeclaredConstructor(Context.class);
                // For a non-public constructor, a static getInstance(Context) method is used
                // instead when present. Otherwise the problem is logged and the constructor is
                // still attempted; any failure is caught and yields null.
                if (!Modifier.isPublic(constructor.getModifiers())) {
                    if (isSingleton())  // Singleton case
                        return (T) cls.getDeclaredMethod("getInstance", Context.class).invoke(null, ctx);
                    else
                        Log.e(BaseApplication.TAG, "Non-public " + cls.getName());
                }
                return constructor.newInstance(ctx);
            } catch (Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create " + cls.getName(), e);
            }
            return null;
        }

        /**
         * True when the class declares getInstance(Context), whatever that method's modifiers are.
         */
        private boolean isSingleton() {
            try {
                cls.getDeclaredMethod("getInstance", Context.class);
                return true;
            }
            catch (NoSuchMethodException ignore) {}
            return false;
        }
    }

    /**
     * After creation it can install the application as the default uncaught exception handler. It
     * then runs preConfigure, createSubsystems, configure and postConfigure, in that fixed order.
     */
    private static class ApplicationRef<T extends BaseApplication> extends Default<T> {

        private final Manager manager;

        public ApplicationRef(Manager injectorManager, Class<T> cls) {
            super(injectorManager, cls);
            this.manager = injectorManager;
        }

        @Override
        protected T init(Context context) {
            final T app = super.init(context);

            if (BuildConfig.SHOULD_CATCH_EXCEPTION)
                Thread.setDefaultUncaughtExceptionHandler(app);

            app.preConfigure();
            app.createSubsystems();
            app.configure();
            app.postConfigure();

            return app;
        }

        @Override
        protected void destroy(T exists) {
            // Only the registered application may be destroyed here; anything else throws. The
            // field is cleared so a new application can be registered later.
            if (manager.applicationInstance != exists) throw new IllegalStateException();
            manager.applicationInstance = null;
            // Restores the default log tag.
            BaseApplication.TAG = "DMA:";
            super.destroy(exists);
        }

    }

    /**
     * Adds each newly built subsystem to its application's subsystem list.
     */
    private static class SubsystemRef<T extends Subsystem> extends Default<T> {

        public SubsystemRef(Manager injectorManager, Class<T> cls) {
            super(injectorManager, cls);
        }

        @Override
        protected T init(Context context) {
            final T ss = super.init(context);
            ss.application.addSubsystem(ss);
            return ss;
        }
    }
}
