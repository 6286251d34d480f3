// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions (the SDK is not served): server, room, user and
// feature flags of a conference, handed to JitsiMeetActivity in the "JitsiMeetConferenceOptions" extra.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class JitsiMeetConferenceOptions implements Parcelable {
    URL serverURL;
    String room;
    JitsiMeetUserInfo userInfo;
    Bundle featureFlags = new Bundle();

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.putBoolean(flag, value);
            return this;
        }

        /**
         * This stub's build() returns the builder's own options object, so setter calls made on
         * the builder after build() still change the options already handed out. The SDK's build()
         * instead creates a new options object and copies the builder's fields into it.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverURL == null ? null : serverURL.toString());
        dest.writeString(room);
        dest.writeInt(userInfo == null ? 0 : 1);
        if (userInfo != null) {
            dest.writeString(userInfo.displayName);
            dest.writeString(userInfo.avatar == null ? null : userInfo.avatar.toString());
        }
        dest.writeBundle(featureFlags);
    }

    private static URL toURL(String url) {
        try {
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static final Creator<JitsiMeetConferenceOptions> CREATOR = new Creator<JitsiMeetConferenceOptions>() {
        @Override
        public JitsiMeetConferenceOptions createFromParcel(Parcel in) {
            JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();
            options.serverURL = toURL(in.readString());
            options.room = in.readString();
            if (in.readInt() == 1) {
                options.userInfo = new JitsiMeetUserInfo();
                options.userInfo.displayName = in.readString();
                options.userInfo.avatar = toURL(in.readString());
            }
            options.featureFlags = in.readBundle(JitsiMeetConferenceOptions.class.getClassLoader());
            return options;
        }

        @Override
        public JitsiMeetConferenceOptions[] newArray(int size) {
            return new JitsiMeetConferenceOptions[size];
        }
    };
}
