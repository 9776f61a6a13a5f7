/*
 * Single entry point for posting AppEvent instances and for registering subscribers on the
 * process-wide default EventBus. Every post method wraps its arguments in a new event and hands it
 * to EventBus.getDefault(). The singleton therefore holds no state of its own, and delivery order
 * and threading follow EventBus. Subscribers register here to receive these events through
 * onEventMainThread.
 */
package app.data.session;

import com.baidu.location.BDLocation;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.City;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.UserLoginInfo;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class EventPoster {

    private static EventPoster instance = null;

    private EventPoster(){

    }

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls cannot create two.
     */
    public synchronized static EventPoster getInstance(){
        if (instance == null){
            instance = new EventPoster();
        }
        return instance;
    }

    /**
     * The isRegistered check makes unregistering a subscriber that was never registered, or was
     * already removed, a no-op.
     */
    public void unregister(EventSubscriber subscriber){

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }


    }
    /**
     * Because of the isRegistered guard, registering the same subscriber twice is a no-op rather
     * than a second registration.
     */
    public void register(EventSubscriber subscriber){
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }


    }
    /**
     * loginInfo may be null; Session.logout posts null to signal sign-out.
     */
    public void postSession(UserLoginInfo loginInfo){
        EventBus.getDefault().post(new AppEvent.UserEvent(loginInfo));
    }

    public void postIntValue(int value){
        EventBus.getDefault().post(new AppEvent.IntEvent(value));
    }

    public void postEnabled(boolean enabled){
        EventBus.getDefault().post(new AppEvent.BooleanEvent(enabled));
    }
    public void postLocation(BDLocation location,String tag){
        EventBus.getDefault().post(new AppEvent.LocationEvent(location,tag));
    }

    public void postFirstId(String id){
        EventBus.getDefault().post(new AppEvent.MembersEvent(id, AppEvent.MembersEvent.TYPE_FIRST));
    }

    public void postSecondId(String id){
        EventBus.getDefault().post(new AppEvent.MembersEvent(id, AppEvent.MembersEvent.TYPE_SECOND));
    }
    /**
     * The only post that fills the member map. It uses TYPE_FOURTH, while the id-only posts use
     * TYPE_FIRST through TYPE_THIRD.
     */
    public void postMembers(String id,Map<String,CircleMember> members){
        EventBus.getDefault().post(new AppEvent.MembersEvent(id, AppEvent.MembersEvent.TYPE_FOURTH,members));
    }

    public void postThirdId(String id){
        EventBus.getDefault().post(new AppEvent.MembersEvent(id, AppEvent.MembersEvent.TYPE_THIRD));
    }

    public void postFirstType(String text){
        EventBus.getDefault().post(new AppEvent.TypedStringEvent(text, AppEvent.TypedStringEvent.TYPE_FIRST));
    }

    public void postSecondType(String text){
        EventBus.getDefault().post(new AppEvent.TypedStringEvent(text, AppEvent.TypedStringEvent.TYPE_SECOND));
    }
    public void postCircleJoin(String circleId,CircleInfo circle) {
        EventBus.getDefault().post(new AppEvent.CircleJoinEvent(circleId, circle));
    }
    public void postCircleLeave(String circleId,CircleInfo circle) {
        EventBus.getDefault().post(new AppEvent.CircleLeaveEvent(circleId, circle));
    }
    public void postCity(City city) {
        EventBus.getDefault().post(new AppEvent.CityEvent(city));
    }
    public void postExit() {
        EventBus.getDefault().post(new AppEvent.ExitEvent());

    }
    public void postText(String text) {
        EventBus.getDefault().post(new AppEvent.TextEvent(text));
    }
    public void postClear() {
        EventBus.getDefault().post(new AppEvent.ClearEvent());
    }

    /**
     * Always posts status 1, since the method takes no parameter.
     */
    public void postStatus() {
        EventBus.getDefault().post(new AppEvent.StatusEvent(1));
    }

    public void postReset() {
        EventBus.getDefault().post(new AppEvent.ResetEvent());
    }
    public void postPair(String first,String second) {
        EventBus.getDefault().post(new AppEvent.StringPairEvent(first,second));
    }

    public void postMovementIndex(Movement move, int position) {
        EventBus.getDefault().post(new AppEvent.MovementIndexEvent(move, position));
    }

    public void postMovement(Movement move) {
        EventBus.getDefault().post(new AppEvent.MovementEvent(move));
    }
    public void postIndex(int index) {
        EventBus.getDefault().post(new AppEvent.IndexEvent(index));
    }
}
