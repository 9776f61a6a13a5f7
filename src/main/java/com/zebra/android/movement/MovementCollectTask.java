/*
 * Sends a collect or cancel-collect request for a Movement on a background task and spreads the
 * result to the UI. toggleCollect is the entry point. It asks a logged-out user to log in, asks
 * for confirmation before cancelling an existing collection, and otherwise starts the task
 * directly. When the task finishes, it writes the returned status back onto the same Movement
 * instance, calls the CollectCallback and posts a movement event. The nested adapters and updaters
 * implement CollectCallback: they route collect clicks into toggleCollect and refresh their views
 * once the change arrives.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.pager.PagerAdapterBase;
import app.dialog.AlertDialogBuilder;
import app.api.ActivityApi;
import app.api.ApiClient;
import com.zebra.android.bo.CollectionStatus;
import com.zebra.android.bo.Movement;
import com.zebra.paoyou.R;
import app.settings.SettingsApi;
import app.http.ApiResult;
import app.dialog.ConfirmDialog;
import app.data.session.AccountFlow;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.task.BaseTask;

public class MovementCollectTask extends BaseTask<Void, Void, ApiResult> {

    /**
     * Action codes are sent as they are in the server request and are passed back to callbacks and
     * to the event poster.
     */
    public static final int ACTION_COLLECT = 1;
    public static final int ACTION_CANCEL = 2;

    private final Movement movement;
    private final Activity activity;
    private final CollectCallback callback;
    private final int action;

    /**
     * Tasks are only created through startCollect, which runs them right away.
     */
    private MovementCollectTask(Activity activity, Movement movement, int action, CollectCallback callback) {
        super(activity);
        this.movement = movement;
        this.action = action;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Runs the request on the task pool; onPostExecute updates the movement and the callback.
     */
    private static MovementCollectTask startCollect(Activity activity, Movement movement, int action, CollectCallback callback) {
        MovementCollectTask task = new MovementCollectTask(activity, movement, action, callback);
        task.executeTask();
        return task;
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        // The user ID is read from the session when the request runs, not when the task is built.
        SettingsApi settings = Navigator.getSession(activity);
        String userId = Session.getUserId(settings);
        ApiResult ret = ActivityApi.collectActivity(activity, userId, movement.getActivityId(), action);
        return ret;
    }

    @Override
    protected void onPostExecute(ApiResult ret) {
        onCollectFinished(ret);
    }

    /**
     * Handles a finished request on the main thread. A null or failed result goes to
     * showResultError. On success the data is cast to CollectionStatus, so the request must return
     * that type. The Movement passed in is changed in place, which lets any list holding the same
     * instance show the new state after a redraw.
     */
    protected void onCollectFinished(ApiResult ret) {
        super.onPostExecute(ret);
        if (ret != null && ret.isSuccess()) {
            CollectionStatus model = (CollectionStatus) ret.getData();
            movement.setCollected(model.isCollected());
            movement.setCollectionTimes(model.getCollectionTimes());
            if (callback != null) {
                callback.onCollectChanged(movement, action, model);
            }
            // Posted only on success, after the callback, with the same action code that was
            // requested.
            EventPoster.getInstance().postMovementIndex(movement, action);
        } else {

            ApiClient.showResultError(activity, ret);
        }

    }


    /**
     * 切换收藏状态
     */
    public static void toggleCollect(final Activity activity, final Movement movement, final CollectCallback callback) {
        if (Session.isLoggedIn(activity)) {
            // Cancelling needs confirmation but collecting does not. The movement is stored as the
            // dialog's data and is read back in the listener.
            if (movement.isCollected()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setMessage(activity.getString(R.string.confirm_cancel_collect));
                builder.setDefaults();
                builder.setData(movement);
                builder.setConfirmText("");
                ConfirmDialog dialog = builder.create();
                dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        // The dialog is dismissed before the request starts.
                        dialog.dismiss();
                        Movement m = (Movement) dialog.getData();
                        startCollect(activity, m, MovementCollectTask.ACTION_CANCEL, callback);
                    }
                });
            } else {
                startCollect(activity, movement, MovementCollectTask.ACTION_COLLECT, callback);
            }
        } else {
            // Logged-out users get the login prompt, and no request is sent.
            AccountFlow.promptLogin(activity);
        }
    }

    /**
     * Called only after a successful request; a failure shows an error instead and never reaches
     * this.
     */
    public interface CollectCallback {

        void onCollectChanged(Movement movement, int action, CollectionStatus model);
    }

    /**
     * ListView base adapter. It expects a clicked collect view to carry its Movement as a tag and
     * this adapter as its click listener. Subclasses handle all other views in onOtherClick.
     */
    public static abstract class BaseCollectAdapter extends BaseAdapter implements View.OnClickListener, CollectCallback {

        private final Activity activity;

        public BaseCollectAdapter(Activity activity) {
            this.activity = activity;
        }

        protected void onOtherClick(View view) {
        }

        @Override
        public void onClick(View view) {
            // The Movement is looked up first in the tag keyed by the view's own ID, then in the
            // plain tag, so either tagging style works. A view with neither is ignored.
            if (view.getId() == R.id.ll_collect) {
                Movement m = (Movement) view.getTag(R.id.ll_collect);
                if (m != null) {
                    toggleCollect(activity, m, this);
                } else {
                    Object obj = view.getTag();
                    if (null != obj && obj instanceof Movement) {
                        Movement movement = (Movement) obj;
                        toggleCollect(activity, movement, this);
                    }
                }
            } else if (view.getId() == R.id.tv_collect) {
                Movement m = (Movement) view.getTag(R.id.tv_collect);
                if (m != null) {
                    toggleCollect(activity, m, this);
                } else {
                    Object obj = view.getTag();
                    if (null != obj && obj instanceof Movement) {
                        Movement movement = (Movement) obj;
                        toggleCollect(activity, movement, this);
                    }
                }
            } else {
                onOtherClick(view);
            }
        }

        @Override
        public void onCollectChanged(Movement movement, int action, CollectionStatus model) {
            // The Movement was already updated in place, so redrawing the rows is enough to show
            // the change.
            notifyDataSetChanged();
        }
    }

    public static abstract class RecyclerCollectAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
            implements View.OnClickListener, CollectCallback {

        private final Activity activity;

        public RecyclerCollectAdapter(Activity activity) {
            this.activity = activity;
        }

        protected void onOtherClick(View view) {
        }

        @Override
        public void onClick(View view) {
            // Here ll_collect reads only the plain tag. A tv_collect click toggles the collection
            // and then also reaches onOtherClick, which the ListView variant does not do.
            if (view.getId() == R.id.ll_collect) {
                Movement m = (Movement) view.getTag();
                toggleCollect(activity, m, this);
            } else {
                if (view.getId() == R.id.tv_collect) {
                    Movement m = (Movement) view.getTag(R.id.tv_collect);
                    if (m != null) {
                        toggleCollect(activity, m, this);
                    } else {
                        Object obj = view.getTag();
                        if (null != obj && obj instanceof Movement) {
                            Movement movement = (Movement) obj;
                            toggleCollect(activity, movement, this);
                        }
                    }
                }

                onOtherClick(view);
            }
        }

        @Override
        public void onCollectChanged(Movement movement, int action, CollectionStatus model) {
            notifyDataSetChanged();
        }


    }

    /**
     * Pager variant: only ll_collect, with its Movement in the plain tag, toggles the collection.
     */
    public static abstract class CollectClickAdapter extends PagerAdapterBase
            implements View.OnClickListener, CollectCallback {

        private final Activity activity;

        public CollectClickAdapter(Activity activity) {
            this.activity = activity;
        }

        protected void onOtherClick(View view) {
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ll_collect) {
                Movement m = (Movement) view.getTag();
                toggleCollect(activity, m, this);
            } else {
                onOtherClick(view);
            }
        }

        @Override
        public void onCollectChanged(Movement movement, int action, CollectionStatus model) {
            notifyDataSetChanged();
        }
    }

    public static class CollectIconUpdater implements CollectCallback {

        private ImageView imageView;

        public CollectIconUpdater(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onCollectChanged(Movement movement, int action, CollectionStatus model) {
            // Identity check: the view's tag must be the very Movement instance that changed, so a
            // recycled view now showing another item is left alone.
            if (imageView.getTag() == movement) {
                if (movement.isCollected()) {
                    imageView.setImageResource(R.drawable.icon_collect);
                } else {
                    imageView.setImageResource(R.drawable.icon_no_collect);
                }
            }
        }
    }


    public static class CollectCountUpdater implements CollectCallback {

        private View view;

        public CollectCountUpdater(View view) {
            this.view = view;
        }

        @Override
        public void onCollectChanged(Movement movement, int action,CollectionStatus model) {
            // Uses the same identity check on the tagged view. Each child view is optional and is
            // updated only when the layout has it.
            if (view.getTag() == movement) {
                TextView tv_collect = (TextView) view.findViewById(R.id.tv_collect);
                if (tv_collect != null) {
                    tv_collect.setText(String.valueOf(movement.getCollectionTimes()));
                }
                ImageView iv_collect = (ImageView) view.findViewById(R.id.iv_collect);
                if(iv_collect != null){
                    if (movement.isCollected()) {
                        iv_collect.setImageResource(R.drawable.icon_collect_down);
                    } else {
                        iv_collect.setImageResource(R.drawable.icon_collect_up);
                    }
                }
            }
        }
    }


}
