// Stands in for Twilio's media engine entry point (com.twilio.video.Video.connect), whose native
// library does not load on the JVM: the Room it returns joins the in-memory cloud of ShadowTwilioRoom.
package stubhost;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.twilio.video.ConnectOptions;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Video.class, isInAndroidSdk = false)
public class ShadowTwilioVideo {
    @Implementation
    protected static synchronized Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        String roomName = ReflectionHelpers.callInstanceMethod(connectOptions, "getRoomName");
        String accessToken = ReflectionHelpers.callInstanceMethod(connectOptions, "getAccessToken");
        // Room callbacks reach the listener on the main looper, as the SDK's callback handler does.
        Room room = ReflectionHelpers.callConstructor(Room.class,
                ClassParameter.from(Context.class, context.getApplicationContext()),
                ClassParameter.from(String.class, roomName),
                ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())),
                ClassParameter.from(Room.Listener.class, roomListener));
        ShadowTwilioRoom shadowRoom = Shadow.extract(room);
        shadowRoom.connect(roomName, accessToken);
        return room;
    }
}
