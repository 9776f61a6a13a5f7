/*
 * Declares the event types passed over the EventBus between the session layer and its subscribers.
 * Every nested class implements the empty AppEvent marker, so one onEventMainThread(AppEvent)
 * handler can take all of them and tell them apart by runtime type. Each event is immutable: its
 * fields are final and set only in the constructor. Most constructors are package-private, so
 * those instances come from this package, chiefly through EventPoster. The location, boolean, int
 * and user events also have public constructors.
 */
package app.data.session;

import com.baidu.location.BDLocation;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.City;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.UserLoginInfo;

import java.util.Map;

/**
 * A marker with no methods. Subscribers branch on instanceof checks against the nested classes.
 */
public interface AppEvent {


    static class IndexEvent implements AppEvent {
        private final int index;
        IndexEvent(int index) {
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
    }static class MovementEvent implements AppEvent {
        private final Movement movement;
        MovementEvent(Movement move) {
            this.movement = move;
        }
        public Movement getMovement() {
            return movement;
        }
    }static class MovementIndexEvent implements AppEvent {
        private final Movement movement;
        private final int position;

        MovementIndexEvent(Movement movement, int position) {
            this.movement = movement;
            this.position = position;
        }
        public Movement getMovement() {
            return movement;
        }

        public int getPosition() {
            return position;
        }
    }
    static class StringPairEvent implements AppEvent {
        private final String first;
        private final String second;
        StringPairEvent(String first, String second) {
            this.first = first;
            this.second = second;
        }
        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }

    /**
     * Carries no data, so the type alone is the signal. ClearEvent and ExitEvent work the same
     * way.
     */
    static class ResetEvent implements AppEvent {

    }
    /**
     * EventPoster.postStatus always builds this event with status 1.
     */
    static class StatusEvent implements AppEvent {
        private final int status;
        StatusEvent(int status) {
            this.status = status;
        }
        public int getStatus() {
            return status;
        }
    }
    static class ClearEvent implements AppEvent {

    }
    static class TextEvent implements AppEvent {
        private final String text;
        TextEvent(String text) {
            this.text = text;
        }
        public String getText() {
            return text;
        }
    }
    static class ExitEvent implements AppEvent {
    }

    static class CityEvent implements AppEvent {

        private final City city;
        CityEvent(City city) {
            this.city = city;
        }
        public City getCity() {
            return city;
        }
    }

    /**
     * The join and leave events have the same shape, so only the class tells a subscriber which
     * change happened.
     */
    static class CircleLeaveEvent implements AppEvent {
        private final String circleId;
        private final CircleInfo circleInfo;

        CircleLeaveEvent(String circleId,CircleInfo circleInfo) {
            this.circleId = circleId;
            this.circleInfo = circleInfo;
        }
        public CircleInfo getCircleInfo() {
            return this.circleInfo;
        }
        public String getCircleId() {
            return this.circleId;
        }
    }
    static  class CircleJoinEvent implements AppEvent {
        private final String circleId;
        private final CircleInfo circleInfo;

        CircleJoinEvent(String circleId,CircleInfo circleInfo) {
            this.circleId = circleId;
            this.circleInfo = circleInfo;
        }
        public CircleInfo getCircleInfo() {
            return this.circleInfo;
        }
        public String getCircleId() {
            return this.circleId;
        }
    }
    /**
     * When posted through EventPoster, code is TYPE_FIRST (0) from postFirstType or TYPE_SECOND
     * (1) from postSecondType. The constructor itself does not check the value.
     */
    static class TypedStringEvent implements AppEvent {
        public static final int TYPE_FIRST = 0;
        public static final int TYPE_SECOND = 1;
        private final String text;
        private final int code;

        TypedStringEvent(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return this.text;
        }

        public int getCode() {
            return this.code;
        }

    }
    /**
     * type selects the meaning. EventPoster posts TYPE_FIRST, TYPE_SECOND and TYPE_THIRD with only
     * an id, and TYPE_FOURTH with an id plus a member map.
     */
    static class MembersEvent implements AppEvent{
        public static final int TYPE_FIRST = 0;
        public static final int TYPE_SECOND = 1;
        public static final int TYPE_THIRD = 2;
        public static final int TYPE_FOURTH = 3;
        private final String id;
        private final int type;
        private final Map<String,CircleMember> members;
        /**
         * Leaves members null, so getMembers returns null for every event built through this
         * constructor.
         */
        MembersEvent(String id,int type) {
            this(id,type,null);
        }

        MembersEvent(String id,int type,Map<String,CircleMember> members) {
            this.id = id;
            this.type = type;
            this.members= members;
        }
        public String getId() {
            return this.id;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Returns the map reference passed to the constructor, not a copy. It is null unless the
         * three-argument constructor was used.
         */
        public Map<String,CircleMember> getMembers() {
            return this.members;
        }
    }
    /**
     * tag travels with the location unchanged, so subscribers can filter results on it.
     */
    static class LocationEvent implements AppEvent {
        private final BDLocation location;
        private final String tag;
        public LocationEvent(BDLocation location,String tag) {
            this.tag = tag;
            this.location = location;
        }
        public BDLocation getLocation() {
            return this.location;
        }

        public String getTag() {
            return tag;
        }
    }
    static class BooleanEvent implements AppEvent{
        private final boolean enabled;
        public BooleanEvent(boolean enabled) {
            this.enabled = enabled;
        }
        public boolean getEnabled() {
            return this.enabled;
        }
    }
    static class IntEvent implements AppEvent{
        private final int value;
        public IntEvent(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }
    /**
     * session is null when posted from Session.logout, and it holds the new login when posted from
     * Session.login.
     */
    static class UserEvent implements AppEvent{
        private final UserLoginInfo session;
        public UserEvent(UserLoginInfo session) {
            this.session = session;
        }
        public UserLoginInfo getSession() {
            return this.session;
        }
    }
}
