package com.miberen.mapapp.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action offered with a {@link Message}: type "Update" (value: the version code of the update)
 * or "HREF" (value: the URL to open).
 */
public class Action implements Parcelable {

    public final String label;
    public final String type;
    public final String value;

    Action(String label, String type, String value) {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    /**
     * From the feed: {"label": text or {lang: text}, "type": ..., "value": ...}.
     */
    static Action parse(String lang, JSONObject obj) throws JSONException {
        return new Action(Message.localized(lang, obj, "label"), obj.getString("type"), obj.optString("value", ""));
    }

    protected Action(Parcel in) {
        label = in.readString();
        type = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(type);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
