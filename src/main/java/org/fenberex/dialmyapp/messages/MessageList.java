package org.fenberex.dialmyapp.messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named message store kept as a JSON object, persisted through save to the company file for
 * its name.
 */
public class MessageList{
    private final MessageManager manager;
    public final String name;
    private final JSONObject json;

    /**
     * Sentinel idInProfile for messages without one, so lookups by a real id never match them.
     */
    private static final int DEFAULT_ID_IN_PROFILE = -239;

    public MessageList(MessageManager manager, String name, JSONObject json) {
        this.manager = manager;
        this.name = name;
        // A null json starts an empty list.
        if (json == null) json = new JSONObject();
        this.json = json;
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            // The stored unread counter is recounted from the messages and rewritten to disk if it
            // has drifted, so the counter matches the flags.
            int unreadInProfile = json.optInt("unreadInProfile");
            int actualUnreadInProfile = 0;
            for (int i = 0; i != messages.length(); i++) {
                // Assumes every entry is a JSON object; a non-object entry makes optJSONObject
                // return null and throws.
                if (messages.optJSONObject(i).optBoolean("unread")) {
                    actualUnreadInProfile++;
                }
            }
            if (unreadInProfile != actualUnreadInProfile) {
                try {
                    json.put("unreadInProfile", actualUnreadInProfile);
                } catch (JSONException e) {//ignore
                }
                save();
            }
        }
    }

    public int getUnreadInProfile() {
        return json.optInt("unreadInProfile");
    }

    public void setUnreadInProfile(int value) throws JSONException {
        json.put("unreadInProfile", value);
    }

    public JSONArray getMessages() {
        JSONArray messages = json.optJSONArray("messages");
        if (messages == null) {
            try {
                json.put("messages", messages = new JSONArray());
            } catch (JSONException e) { //never mind
            }
        }
        return messages;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Size is the length of the compact JSON text, not the number of messages.
     */
    public int getSize() {
        return json.toString().length();
    }

    public void save() {
        try {
            // Written with an indent of 2; JSON and IO errors are both swallowed, so a failed save
            // leaves the old file.
            String text = json.toString(2);
            File file = MessageManager.getCompanyFile(name, manager.application);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                PrintWriter printer = new PrintWriter(fos);
                printer.print(text);
                printer.flush();
                printer.close();
                fos.flush();
                fos.close();
            } catch (IOException ioe) {
                //write errors are ignored
            }
        } catch (JSONException je) {
            //never mind
        }
    }

    public String getLogo(){
        return json.optString("logo", null);
    }

    public void setLogo(String path){
        try {
            json.put("logo", path);
        } catch (JSONException e) {
            //never mind
        }
    }

    /**
     * idInProfile comes from a counter that only grows, so ids are not reused after removals; e.g.
     * after ids 0..4 with 2 removed, the next is 5.
     */
    public void add(JSONObject message, boolean unread) throws JSONException {
        int nextIdInProfile = json.optInt("nextIdInProfile", 0);
        json.put("nextIdInProfile", nextIdInProfile + 1);
        json.put("unreadInProfile", json.optInt("unreadInProfile", 0) + (unread ? 1 : 0));
        // The manager's global unread count rises with this list's count, but neither is saved
        // here.
        manager.updateUnread(unread ? 1 : 0);
        message.put("idInStore", manager.getNextStoreId());
        message.put("unread", unread);
        message.put("idInProfile", nextIdInProfile);
        getMessages().put(message);
    }

    /**
     * Own messages take an id but are always stored read and leave the unread counters alone.
     */
    public void addOwnMessage(JSONObject json) throws JSONException {
        int nextIdInProfile = this.json.optInt("nextIdInProfile", 0);
        this.json.put("nextIdInProfile", nextIdInProfile + 1);
        json.put("idInStore", manager.getNextStoreId());
        json.put("unread", false);
        json.put("idInProfile", nextIdInProfile);
        getMessages().put(json);
    }

    public JSONObject getMessage(int idInProfile, boolean makeRead) {
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            for(int i = 0; i != messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message.optInt("idInProfile", DEFAULT_ID_IN_PROFILE) == idInProfile) {
                    // Only an unread message changes counters, so repeated reads do not decrement
                    // twice.
                    if (makeRead && message.optBoolean("unread")) {
                        try {
                            message.put("unread", false);
                            // Falls back to 1 so a missing counter drops to 0 rather than -1.
                            json.put("unreadInProfile", json.optInt("unreadInProfile", 1) - 1);
                            save();
                            manager.updateUnread(-1);
                            manager.save();
                        } catch (JSONException e) {
                            //never mind
                        }
                    }
                    return message;
                }
            }
        }
        return null;
    }

    public void readUnread(int idInProfile, boolean value) {
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            for(int i = 0; i != messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message.optInt("idInProfile", DEFAULT_ID_IN_PROFILE) == idInProfile) {
                    // A no-op when the flag already matches, keeping the counters from drifting.
                    if (value != message.optBoolean("unread")) {
                        try {
                            message.put("unread", value);
                            int delta = value ? 1 : -1;
                            json.put("unreadInProfile", json.optInt("unreadInProfile", 0) + delta);
                            save();
                            manager.updateUnread(delta);
                            manager.save();
                        } catch (JSONException e) {
                            //never mind
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The manager's count falls by the stored counter, not by a recount of the messages.
     */
    public void removeAll() {
        try {
            json.put("messages", new JSONArray());
            int unreadInProfile = json.optInt("unreadInProfile");
            json.put("unreadInProfile", 0);
            save();
            manager.updateUnread(-unreadInProfile);
            manager.save();
        } catch (JSONException e) {
            //never mind
        }
    }

    public void readAll() {
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            int unreadInProfile = json.optInt("unreadInProfile");
            try {
                json.put("unreadInProfile", 0);
                for(int i = 0; i != messages.length(); i++) {
                    JSONObject message = messages.optJSONObject(i);
                    try {
                        message.put("unread", false);
                    } catch (JSONException e) {
                        //never mind
                    }
                }
                save();
                manager.updateUnread(-unreadInProfile);
                manager.save();
            } catch (JSONException e) {
                //never mind
            }
        }
    }

    public void remove(int idInProfile) {
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            for(int i = 0; i != messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message.optInt("idInProfile", DEFAULT_ID_IN_PROFILE) == idInProfile) {
                    int unreadDelta = message.optBoolean("unread") ? -1 : 0;
                    try {
                        json.put("unreadInProfile", json.optInt("unreadInProfile") + unreadDelta);
                        // The array is rebuilt without index i, since org.json's JSONArray remove
                        // is not used here.
                        ArrayList<Object> list = new ArrayList<>();
                        for(int j = 0; j != messages.length(); j++) {
                            list.add(messages.get(j));
                        }
                        list.remove(i);
                        json.put("messages", new JSONArray(list));
                        save();
                        manager.updateUnread(unreadDelta);
                        manager.save();
                    } catch (JSONException e) {
                        //never mind
                    }
                    // Only the first message with a matching id is removed.
                    break;
                }
            }
        }
    }
    /**
     * A new array holds the same message objects, so editing an entry changes the stored message.
     */
    public JSONArray cloneMessages(){
        JSONArray result = new JSONArray();
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i != messages.length(); i++) {
                result.put(messages.optJSONObject(i));
            }
        }
        return result;
    }
}
