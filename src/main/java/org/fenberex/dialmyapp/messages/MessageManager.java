package org.fenberex.dialmyapp.messages;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.PowerUtils;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.webview.R;

public class MessageManager extends DiscoverableSubsystem {
    private IconManager iconManager;
    private CompanyProfileManager profileManager;

    @Override
    protected void onStartup() {
        super.onStartup();

        readState(application);

        execute(new Runnable() {
            @Override
            public void run() {
                updateNotifications(null);
            }
        });
    }

    private static final String KEY_WAKE_LOCK_TIMEOUT = "DMA_WAKE_LOCK_TIMEOUT_MM";
    private static final String KEY_LRU_MAX_BLOCKS = "DMA_DEFAULT_LRU_MAX_BLOCKS_MM";

    private static final int DEFAULT_WAKE_LOCK_TIMEOUT = 5000; // Milliseconds
    private static final int DEFAULT_LRU_BLOCK_SIZE = 1024;    // bytes
    private static final int DEFAULT_LRU_MAX_BLOCKS = 128;     // Blocks

    public static final String DEFAULT = "SUNY";
    public static final String MESSAGES = "messages";
    public static final String DATA_TO = "to";
    public static final String DATA_FROM = "from";
    public static final String DATA_SUBJECT = "subject";
    public static final String DATA_HTML = "html";
    public static final String DATA_UNREAD = "unread";
    public static final String ID_IN_STORE = "idInStore";
    public static final String ID_IN_PROFILE = "idInProfile";
    public static final String UNREAD_IN_PROFILE = "unreadInProfile";
    public static final String UNREAD_IN_STORE = "unreadInStore";
    public static final String NEXT_ID_IN_PROFILE = "nextIdInProfile";
    public static final String NEXT_ID_IN_STORE = "nextIdInStore";
    public static final long[] VIBRATE = {1000, 1000, 1000, 1000, 1000};

    protected JSONObject state;
    private final List<Listener> listeners = new ArrayList<>();
    private final Object stateLock = new Object();
    private LruCache<String, MessageList> profileCache;

    public MessageManager(Context context) {
        super(context, "MessageManager");
        int messageManagerSize = application.getPreferences().getInt(KEY_LRU_MAX_BLOCKS,
                DEFAULT_LRU_MAX_BLOCKS);
        profileCache = new MessageManagerLruCache(messageManagerSize * DEFAULT_LRU_BLOCK_SIZE);
    }

    public MessageList getJSON(String company){
      return profileCache.get(company);
    }

    public static File getCompanyFile(String company, BaseApplication application){
      File         messagesDirectory = new File(application.getConfiguration().getFilesDir(application),"messages.dir");
      messagesDirectory.mkdirs();

      String companyFileName = null;

      try {
        byte[] companyFromBytes = company.getBytes("UTF-8");
        companyFileName         = Base64.encodeToString(companyFromBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      } catch (UnsupportedEncodingException ignore){
      }
      return new File(messagesDirectory, companyFileName);
    }

    private void readState(BaseApplication application) {
        String messagesFileAsText = StreamUtils.getStreamContents(getMessagesFile(application));

        if ( messagesFileAsText != null ){
            try {
                state = new JSONObject(messagesFileAsText);
            } catch (JSONException j) {
                getMessagesFile(application).delete();
            }
        }

        if (state == null) {
            emptyState();
        }
    }

    private void emptyState() {
        state = new JSONObject();	// 0 unread messages
        try {
            state.put(UNREAD_IN_STORE, 0);
            state.put(NEXT_ID_IN_STORE, 1);
        } catch (JSONException impossible) {
        }
        save();
    }

    public void show(final LucyNotification notification) {

        String type = notification.getType();

        if ( "popup".equals(type) ) {
            application.runOnUiThread(new Runnable() {
                public void run() {
                    // 1. If required vibrate and wake device.
                    PowerManager powerManager = application.getPowerManager();
                    PowerManager.WakeLock lock = powerManager.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "app.example popup screen lock");

                    try {
                        int wakeOnTime = application.getPreferences().getInt(KEY_WAKE_LOCK_TIMEOUT, DEFAULT_WAKE_LOCK_TIMEOUT);
                        if ( wakeOnTime >= 0 ) {
                            lock.acquire(wakeOnTime);
                        }
                    } catch (Throwable th) {
                    }

                    if ( notification.getVibrate() ){
                        notification.vibrate();
                    }

                    if ( notification.getSound() ){
                        notification.sound();
                    }

                    // 2. Open company popup window.
                    PopupActivity.show(profileManager, notification, true);
                    updateNotifications(notification);
                }
            });
        }
        else
        if ( "notification".equals(type) ||
             "chat".equals(type)) {

          PowerUtils.getInstance().
              acquireWakeLock(application,
                              PowerManager.SCREEN_DIM_WAKE_LOCK |
                              PowerManager.ACQUIRE_CAUSES_WAKEUP,
                              notification.getTitle(),
                              SystemClock.uptimeMillis(),
                              false);
            updateNotifications(notification);
        }
    }

    private void updateNotifications(final LucyNotification theNotification) {
        synchronized (stateLock) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(application);

            boolean justOne = false;
            LucyNotification notification = theNotification;
            List<JSONObject> toNotify = null;
            String bannerUrl = null;
            String logo = null;

            try {
                if (state.getInt(UNREAD_IN_STORE) == 0) {
                    application.getNotificationManager().cancel(1);
                    return;
                } else if (state.getInt(UNREAD_IN_STORE) == 1) {
                      boolean restored = false;
                      if(notification == null) {
                        notification = unreadNotification(notification);
                        restored = true;
                      }
                      // The unread message may sit with a company no longer listed; none to show
                      if (notification == null) {
                        application.getNotificationManager().cancel(1);
                        return;
                      }

                      logo = notification.notificationJson.optString("logo", null);
                      bannerUrl = notification.notificationJson.optString("banner_url", null);
                      // A restored notification without a banner is shown silently
                      if (bannerUrl == null) {
                        justOne = restored;
                      }
                      b.setContentTitle(notification.getTitle())
                          .setContentText(notification.getContentText())
                          .setContentInfo(notification.getContentInfo())
                          .setContentIntent(createPendingIntent(PopupActivity.createIntent(profileManager, notification)));

                      if (!justOne) {
                        b.setTicker(notification.getTitle());
                      }
                } else {
                  toNotify = unreadNotifications();

                  final List<JSONObject> unreadNotifications = toNotify;

                  String from = null;

                  for(JSONObject n : unreadNotifications) {
                    String curLogo = n.optString("logo");
                    String curBannerUrl = n.optString("banner_url");
                    String newFrom = n.optString("from");
                    if(from == null) {
                      logo = curLogo;
                      bannerUrl = curBannerUrl;
                      from = newFrom;
                    } else {
                      if(!from.equals(newFrom)) {
                        from = null;
                        bannerUrl = null;
                        logo = null;
                        break;
                      }
                    }
                  }

                  b.setContentTitle(application.getString(R.string.notification_text_unread_messages, unreadNotifications.size()))
                        .setContentText(application.getString(R.string.notification_text_content));

                  if (theNotification != null) {
                    b.setTicker(application.getString(R.string.notification_text_unread_messages, unreadNotifications.size()));
                  }

                  b.setContentIntent(createPendingIntent(from == null ? InboxActivity.createIntent(application) :
                      ViewChatActivity.createIntent(
                          profileManager,
                          profileManager.getProfile(from)
                      )));
                }
            } catch (JSONException e) {
                //Should not happen
            }

            // Common notification icon
            //
            b.setSmallIcon(R.drawable.dma_ic_stat_notify_lucy);

            if (!justOne && notification != null && notification.getSound()) {
                b.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            if (!justOne && notification != null && notification.getVibrate()) {
                b.setVibrate(VIBRATE);
            }
            if (!TextUtils.isEmpty(bannerUrl)) {
              iconManager.getData(bannerUrl, new GetBannerUrlListener(b, toNotify, logo));
            } else {
              displayLogo(b, logo, toNotify);
            }
        }
    }

    private void displayLogo(final NotificationCompat.Builder b, String logo, final List<JSONObject> finalUnreadNotifications) {
        if ( logo == null ) {
            b.setLargeIcon(BitmapFactory.decodeResource(application.getResources(),R.drawable.dma_ic_launcher_lucy));
            notify(b, finalUnreadNotifications);
        } else {
            iconManager.getData(logo, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(Bitmap result) {
                    b.setLargeIcon(result);
                    MessageManager.this.notify(b, finalUnreadNotifications);
                }
            });
        }
    }

    private PendingIntent createPendingIntent(Intent intent) {
        return PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());
    }

    private void notify(NotificationCompat.Builder b, List<JSONObject> finalUnreadNotifications) {
        Notification n;
        if ( finalUnreadNotifications != null ){
            b.setNumber(finalUnreadNotifications.size());
            n = b.getNotification();
        }
        else{
            n = b.getNotification();
        }
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        application.getNotificationManager().notify(1, n);
    }

    public List<JSONObject> unreadNotifications() {
        List<JSONObject> ret = new ArrayList<JSONObject>();
        for (CompanyProfile profile : profileManager.getCompanies()) {
            MessageList messages = getJSON(profile.getName());
            if ( messages == null ){
                continue;
            }

            JSONObject messagesJSON = messages.getJson();

            if ( messagesJSON == null || messagesJSON.optInt(UNREAD_IN_PROFILE) == 0 ){
                continue;
            }

            JSONArray messagesArray = messagesJSON.optJSONArray(MESSAGES);
            if ( messagesArray != null) {
                for (int i = 0; i != messagesArray.length(); ++i) {
                    JSONObject _message = messagesArray.optJSONObject(i);
                    if (_message.optBoolean(DATA_UNREAD)) {
                        ret.add(_message);
                    }
                }
            }
        }
        return ret;
    }

    private LucyNotification unreadNotification(LucyNotification notification) {
        if(notification == null) {
            for (CompanyProfile profile : profileManager.getCompanies()) {
                MessageList messages = getJSON(profile.getName());

                if (messages == null) continue;

                JSONObject messagesJSON = messages.getJson();

                if (messagesJSON == null || messagesJSON.optInt(UNREAD_IN_PROFILE) == 0) {
                    continue;
                }

                JSONArray messagesArray = messagesJSON.optJSONArray(MESSAGES);
                if (messagesArray != null) {
                    for (int i = 0; i != messagesArray.length(); ++i) {
                        JSONObject _message = messagesArray.optJSONObject(i);
                        if (_message.optBoolean(DATA_UNREAD)) {
                            notification = new LucyNotification(this, _message);
                            break;
                        }
                    }
                }

                if(notification != null) {
                    break;
                }
            }
        }
        return notification;
    }

    @Override
    public void onMessage(final JSONObject notificationInfo) {
        String from = notificationInfo.optString(DATA_FROM, DEFAULT);

        profileManager.getProfile(from, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                String type = notificationInfo.optString("type", null);
                if("web".equals(type) && profile != null) {
                    showRateMeNotification(notificationInfo, profile);
                    return;
                }

                if(profile != null) {
                    try {
                        notificationInfo.put("logo", profile.getLogo());
                    } catch (JSONException ignored) {
                    }
                }

                addMessage(notificationInfo, !"popup".equals(type));

                if ("popup".equals(type) ||
                        "notification".equals(type) ||
                        "chat".equals(type)) {
                    LucyNotification notification = new LucyNotification(MessageManager.this, notificationInfo);

                    show(notification);
                }
            }
        });
    }

    private void showRateMeNotification(final JSONObject notificationInfo, final CompanyProfile profile) {
        try {
            String text = notificationInfo.getString("text");

            final NotificationCompat.Builder b = new NotificationCompat.Builder(application);

            final String fullUrl = ViewProfileActivity.getProfilePrefixAndSuffix(profileManager.application.getApplicationContext()) + encodeURIComponent( profile.getName() );

            final Intent showProfileIntent = ViewProfileActivity.getShowProfileIntent(profileManager, profile, fullUrl, notificationInfo.toString());

            final PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, showProfileIntent, Utils.getPendingIntentFlag());

            final String logo = profile.getLogo();

            b.setContentTitle(profile.getName())
             .setContentText(text)
             .setSmallIcon(R.drawable.dma_ic_stat_notify_lucy)
             .setAutoCancel(true)
             .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
             .setVibrate(VIBRATE)
             .setContentIntent(pendingIntent);

            if (logo == null) {
                b.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.drawable.dma_ic_launcher_lucy));
                application.getNotificationManager().notify(0, b.build());
            } else {
                iconManager.getData(logo, new ITypedCallback<Bitmap>() {
                    @Override
                    public void onSucceed(Bitmap result) {
                        b.setLargeIcon(result);
                        application.getNotificationManager().notify(0, b.build());
                    }
                });
            }

        } catch (JSONException e) {
            BaseApplication.e(e.getMessage());
        }
    }

    private void addMessage(JSONObject notificationInfo, boolean unread) {
        final String key = notificationInfo.optString(DATA_FROM, DEFAULT);

        CompanyProfile profile = profileManager.getProfile(key);
        if ( profile == null ){
            return;
        }

        synchronized (stateLock) {
            MessageList jsonObject = profileCache.get(key);

            // If there is no json object
            if ( jsonObject == null ) {
                jsonObject = new MessageList(this, key, null);
                jsonObject.setLogo(profile.getLogo());
            }

            try {
                jsonObject.setLogo(profile.getLogo());
                jsonObject.add(notificationInfo, unread);
                jsonObject.save();
                this.save();
            } catch (JSONException e) {
            }
        }

        notifyOnMessageReceived(notificationInfo);
    }

    public int getNextStoreId() throws JSONException {
        synchronized (stateLock) {
            int storeId = state.getInt(NEXT_ID_IN_STORE);
            state.put(NEXT_ID_IN_STORE, storeId + 1);
            return storeId;
        }
    }

    public void updateUnread(int increment) throws JSONException {
        synchronized (stateLock) {
            if (state == null) {
                readState(application);
            }
            int unreadInStore = state.optInt(UNREAD_IN_STORE, 0);
            unreadInStore += increment;
            if (unreadInStore < 0) unreadInStore = 0;
            state.put(UNREAD_IN_STORE, unreadInStore);
        }
    }

    protected void save() {
        try {
            String str = state.toString(2);
            File messages = getMessagesFile(application);
            try {
                FileOutputStream fos = new FileOutputStream(messages);
                PrintWriter writer = new PrintWriter(fos);
                writer.print(str);
                writer.flush();
                writer.close();
                fos.flush();
                fos.close();

            } catch (IOException ex) {
               // ignorable
            }

        } catch (JSONException je) {
               // ignorable
        }
        updateNotifications(null);
    }

    static File getMessagesFile(BaseApplication application){
       return new File(application.getConfiguration().getFilesDir(application), "messages.json");
    }

    public String getAsText() {
        return state.toString();
    }

    public JSONObject getMessage(String company, int messageId, boolean readUnread) {
        synchronized (stateLock) {
            MessageList messages = getJSON(company);
            if (messages != null) {
                return messages.getMessage(messageId, readUnread);
            }
            return null;
        }
    }

    public void doReadUnread(String profile, int messageId, boolean readUnread) {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if (messages != null) {
                messages.readUnread(messageId, readUnread);
            }
        }
        notifyOnReadUnreadChange(profile, messageId, readUnread);
    }

    public void doRemove(String profile, int messageId) {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if (messages != null) {
                messages.remove(messageId);
            }
        }
        notifyOnRemove(profile, messageId);
    }

    public void doRemoveAllMessages(String profile) {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if (messages != null) {
                messages.removeAll();
            }
        }
        notifyOnRemoveAll(profile);
    }

    private void notifyOnRemoveAll(String profile) {
        synchronized (listeners) {
            for (Listener listener : listeners)
                listener.onRemoveAll(profile);
        }
    }

    public static abstract class Listener {
        public abstract void onMessageReceived(JSONObject message);

        protected abstract void onReadUnreadChanged(String from, int messageId, boolean unread);

        protected abstract void onMessageRemoved(String from, int messageId);

        public abstract void onAllRead(String profile);

        public abstract void onRemoveAll(String from);
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyOnReadUnreadChange(String from, int messageId, boolean readUnread) {
        synchronized (listeners) {
            for (Listener listener : listeners)
                listener.onReadUnreadChanged(from, messageId, readUnread);
        }
    }

    protected void notifyOnRemove(String from, int messageId) {
        synchronized (listeners) {
            for (Listener listener : listeners)
                listener.onMessageRemoved(from, messageId);
        }
    }

    protected void notifyOnMessageReceived(JSONObject message) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onMessageReceived(message);
            }
        }
    }

    protected void notifyReadAll(String from) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onAllRead(from);
            }
        }
    }

    public void readAll(String profile) {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if (messages != null) {
                messages.readAll();
            }
        }

        notifyReadAll(profile);
    }

    public JSONObject getMessages(JSONObject destination, String profile) throws JSONException {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if ( messages != null ){
                destination.put(MESSAGES, messages.cloneMessages());
                destination.put(UNREAD_IN_PROFILE, messages.getUnreadInProfile());
            }
            else {
                destination.put(MESSAGES, new JSONArray());
                destination.put(UNREAD_IN_PROFILE, 0);
            }
            return destination;
        }
    }

    public JSONObject getUnread(JSONObject destination, String profile) throws JSONException {
        synchronized (stateLock) {
            MessageList messages = getJSON(profile);
            if ( messages != null ){
                destination.put(UNREAD_IN_PROFILE, messages.getUnreadInProfile());
            }
            else {
                destination.put(UNREAD_IN_PROFILE, 0);
            }
        }
        return destination;
    }

    public void postChat(String profile, String subject, String text) {
        JSONObject json = new JSONObject();
        try {
            json.put(DATA_FROM, profile);
            json.put(DATA_TO, profile);
            json.put(DATA_SUBJECT, subject);
            json.put(DATA_HTML, text);
            json.put(DATA_UNREAD, false);
            synchronized (stateLock) {
                MessageList messages = getJSON(profile);
                if (messages != null) {
                    messages.addOwnMessage(json);
                }
            }
        } catch (JSONException e) {
            //Should not happen
        }
        notifyOnMessageReceived(json);
    }

    public static String encodeURIComponent(String s) {
        String result = null;

        try {
          result = URLEncoder.encode(s, "UTF-8");

          // Match JavaScript's encodeURIComponent: spaces become %20 and
          // the characters ! ' ( ) ~ are left unescaped.
          //
          result = result
              .replaceAll("\\+", "%20")
              .replaceAll("\\%21", "!")
              .replaceAll("\\%27", "'")
              .replaceAll("\\%28", "(")
              .replaceAll("\\%29", ")")
              .replaceAll("\\%7E", "~");

        } catch (UnsupportedEncodingException e) {
          result = s;
        }

        return result;
    }

    private class GetBannerUrlListener extends ITypedCallback<Bitmap> {
        private final NotificationCompat.Builder builder;
        private final List<JSONObject> unreadNotifications;
        private final String logo;
        private GetBannerUrlListener(NotificationCompat.Builder b, List<JSONObject> finalUnreadNotifications, String finalLogo) {
            this.builder = b;
            this.unreadNotifications = finalUnreadNotifications;
            this.logo = finalLogo;
        }

        @Override
        public void onSucceed(Bitmap result) {
            // A banner that failed to load leaves the notification without its picture
            if(result != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(result);
                builder.setStyle(bigPictureStyle);
            }
            displayLogo(builder, logo, unreadNotifications);
        }
    }

    protected class MessageManagerLruCache extends LruCache<String, MessageList> {

    public MessageManagerLruCache(int maxSize) {
      super(maxSize);
    }

    @Override protected MessageList create(String key) {
      File messages = getCompanyFile(key, application);
      if ( messages.exists() ){
          String fileAsText = StreamUtils.getStreamContents(messages);
          try {
            return new MessageList(MessageManager.this, key, new JSONObject(fileAsText));
          } catch (JSONException e) {
            return null;
          }
      }
      return null;
    }

    @Override protected int sizeOf(String key, MessageList value) {
      return value.getSize();
    }
  }
}
