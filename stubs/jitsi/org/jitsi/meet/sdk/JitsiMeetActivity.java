// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity (the SDK is not served): instead of the video conference
// it shows the server, room and user of the options in the "JitsiMeetConferenceOptions" extra and a hang-up
// button that leaves the conference (closes the screen).
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URL;

public class JitsiMeetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JitsiMeetConferenceOptions options = getIntent().getParcelableExtra("JitsiMeetConferenceOptions");
        JitsiMeetConferenceOptions defaults = JitsiMeet.defaultOptions;
        URL server = options != null && options.serverURL != null ? options.serverURL
                : defaults != null ? defaults.serverURL : null;
        JitsiMeetUserInfo user = options != null ? options.userInfo : null;

        TextView info = new TextView(this);
        info.setId(android.R.id.text1);
        info.setText("Server: " + server + "\nRoom: " + (options != null ? options.room : null)
                + "\nUser: " + (user != null ? user.displayName : null));

        Button hangUp = new Button(this);
        hangUp.setId(android.R.id.closeButton);
        hangUp.setText("Hang up");
        hangUp.setOnClickListener(v -> finish());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(info);
        layout.addView(hangUp);
        setContentView(layout);
    }
}
