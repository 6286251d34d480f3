// Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo (the SDK is not served): the user shown in a conference.
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetUserInfo {
    String displayName;
    URL avatar;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
