// Stands in for Twilio's Room and its cloud: an in-memory map of room names to connected rooms, in
// this JVM. Connecting reads the identity from the access token (a JWT whose payload holds
// grants.identity), reports onConnected with the others already there as remote participants,
// and tells the others of the newcomer; disconnect() tells the others and reports onDisconnected.
// No media flows: participants publish no tracks.
package stubhost;

import android.os.Handler;

import com.twilio.video.LocalParticipant;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.VideoEncodingMode;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = Room.class, isInAndroidSdk = false)
public class ShadowTwilioRoom {
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();
    private static final Map<String, String> ROOM_SIDS = new HashMap<>();
    private static long nextSid;

    @RealObject
    private Room realRoom;
    private String roomName;
    private String identity;
    private String participantSid;
    private boolean left;

    /** The identities connected to a room, in the order they joined (for tests). */
    public static synchronized List<String> identitiesIn(String roomName) {
        dropStale();
        List<String> out = new ArrayList<>();
        for (Room room : ROOMS.getOrDefault(roomName, new ArrayList<>())) {
            out.add(((ShadowTwilioRoom) Shadow.extract(room)).identity);
        }
        return out;
    }

    /** Drops rooms left connected by earlier tests (another application instance). */
    private static void dropStale() {
        for (List<Room> members : ROOMS.values()) {
            members.removeIf(room -> ReflectionHelpers.getField(room, "context") != RuntimeEnvironment.getApplication());
        }
        ROOMS.values().removeIf(List::isEmpty);
        ROOM_SIDS.keySet().retainAll(ROOMS.keySet());
    }

    void connect(String name, String accessToken) {
        roomName = name;
        identity = identityOf(accessToken);
        ReflectionHelpers.setField(realRoom, "state", Room.State.CONNECTING);
        handler().post(this::join);
    }

    private void join() {
        synchronized (ShadowTwilioRoom.class) {
            dropStale();
            if (left) {
                return;
            }
            if (identity == null) {
                left = true;
                proxy(realRoom).onConnectFailure(realRoom, exception(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION, "Invalid Access Token"));
                return;
            }
            List<Room> members = ROOMS.computeIfAbsent(roomName, k -> new ArrayList<>());
            String roomSid = ROOM_SIDS.computeIfAbsent(roomName, k -> newSid("RM"));
            participantSid = newSid("PA");
            List<RemoteParticipant> present = new ArrayList<>();
            for (Room other : members) {
                present.add(((ShadowTwilioRoom) Shadow.extract(other)).asRemote(handler()));
            }
            LocalParticipant local = ReflectionHelpers.callConstructor(LocalParticipant.class,
                    ClassParameter.from(long.class, 0L),
                    ClassParameter.from(String.class, participantSid),
                    ClassParameter.from(String.class, identity),
                    ClassParameter.from(String.class, "gll"),
                    ClassParameter.from(List.class, new ArrayList<>()),
                    ClassParameter.from(List.class, new ArrayList<>()),
                    ClassParameter.from(List.class, new ArrayList<>()),
                    ClassParameter.from(VideoEncodingMode.class, null),
                    ClassParameter.from(Handler.class, handler()));
            ReflectionHelpers.callInstanceMethod(realRoom, "setConnected",
                    ClassParameter.from(String.class, roomSid),
                    ClassParameter.from(String.class, roomName),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(String[].class, new String[0]),
                    ClassParameter.from(LocalParticipant.class, local),
                    ClassParameter.from(List.class, present));
            for (Room other : members) {
                ShadowTwilioRoom shadowOther = Shadow.extract(other);
                proxy(other).onParticipantConnected(other, asRemote(shadowOther.handler()));
            }
            members.add(realRoom);
            proxy(realRoom).onConnected(realRoom);
        }
    }

    @Implementation
    protected void disconnect() {
        synchronized (ShadowTwilioRoom.class) {
            if (left || realRoom.getState() == Room.State.DISCONNECTED) {
                return;
            }
            left = true;
            List<Room> members = ROOMS.get(roomName);
            if (members != null && members.remove(realRoom)) {
                for (Room other : members) {
                    for (RemoteParticipant participant : other.getRemoteParticipants()) {
                        if (participant.getSid().equals(participantSid)) {
                            proxy(other).onParticipantDisconnected(other, participant);
                        }
                    }
                }
                if (members.isEmpty()) {
                    ROOMS.remove(roomName);
                    ROOM_SIDS.remove(roomName);
                }
            }
            proxy(realRoom).onDisconnected(realRoom, null);
        }
    }

    private RemoteParticipant asRemote(Handler handler) {
        return ReflectionHelpers.callConstructor(RemoteParticipant.class,
                ClassParameter.from(String.class, identity),
                ClassParameter.from(String.class, participantSid),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(Handler.class, handler),
                ClassParameter.from(long.class, 0L));
    }

    private Handler handler() {
        return ReflectionHelpers.getField(realRoom, "handler");
    }

    /** The Room's own listener proxy: it updates the Room and posts to the app's listener. */
    private static Room.Listener proxy(Room room) {
        return ReflectionHelpers.getField(room, "roomListenerProxy");
    }

    private static TwilioException exception(int code, String message) {
        return ReflectionHelpers.callConstructor(TwilioException.class,
                ClassParameter.from(int.class, code),
                ClassParameter.from(String.class, message),
                ClassParameter.from(String.class, null));
    }

    private static String newSid(String prefix) {
        return prefix + String.format("%032x", ++nextSid);
    }

    /** grants.identity from a Twilio access token (header.payload.signature, base64url JSON). */
    static String identityOf(String accessToken) {
        try {
            // Only the payload is read here. The signature, the expiry and the video grant are not
            // checked, unlike Twilio's service, which rejects a token it cannot verify or that has
            // expired. A token that cannot be split or parsed, or that has no identity, gives
            // null, and join then reports the access token as invalid.
            String payload = accessToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            String identity = claims.getJSONObject("grants").optString("identity", "");
            return identity.isEmpty() ? null : identity;
        } catch (Exception e) {
            return null;
        }
    }
}
