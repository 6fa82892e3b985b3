package com.miberen.mapapp.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One "What's new" message as the news feed sends it:
 * {"id": 42, "time": ms since 1970, "title": text, "body": markup text, "actions": [...]}, where a
 * text is a string or an object of texts by language ({"en": ..., "de": ...}).
 */
public class Message implements Parcelable {

    private final long id;
    private final long timestamp;
    private final String title;
    private final String body;
    private final Action[] actions;

    /**
     * Set by {@link MessageStore#loadMessages()}: {@code true} while the message is unread.
     */
    public boolean unread;

    Message(long id, long timestamp, String title, String body, Action[] actions) {
        this.id = id;
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.actions = actions;
    }

    /**
     * Parses a message of the feed, texts in the language of the default locale (else English).
     */
    public static Message parse(String json) throws JSONException {
        final String lang = Locale.getDefault().getLanguage();
        JSONObject obj = new JSONObject(json);
        JSONArray arr = obj.optJSONArray("actions");
        Action[] actions = new Action[arr != null ? arr.length() : 0];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = Action.parse(lang, arr.getJSONObject(i));
        }
        return new Message(obj.getLong("id"), obj.optLong("time", 0L), localized(lang, obj, "title"),
                localized(lang, obj, "body"), actions);
    }

    static String localized(String lang, JSONObject obj, String key) throws JSONException {
        JSONObject texts = obj.optJSONObject(key);
        if (texts != null) {
            String text = MessageHelper.getLocalizedValue(lang, texts);
            return text != null ? text : "";
        }
        return obj.optString(key, "");
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Action[] getActions() {
        return actions;
    }

    public String getDateText() {
        return MessageHelper.formatDate(timestamp);
    }

    protected Message(Parcel in) {
        id = in.readLong();
        timestamp = in.readLong();
        title = in.readString();
        body = in.readString();
        actions = in.createTypedArray(Action.CREATOR);
        unread = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(timestamp);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeTypedArray(actions, flags);
        dest.writeInt(unread ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
