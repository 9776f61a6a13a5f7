/*
 * Lets the user pick one of their circles to bind to a movement, plus a final "no circle" row and
 * a toggle in a list header. The caller's circle id and flag come in through launchForResult. The
 * circles are loaded once through CircleActions, and the whole list is replaced in setCircles. A
 * tap on a circle returns its id, its CircleInfo and the toggle's value. A tap on the "no circle"
 * row returns RESULT_OK with no extras. Back and the left title button return only when a circle
 * was preselected and the toggle now differs from its starting value.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zcw.togglebutton.ToggleButton;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;
import app.http.ApiResult;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class PostMovementCircleActivity extends RefreshListActivityBase implements
        AdapterView.OnItemClickListener, ToggleButton.OnToggleChanged, TopTitleView.OnTopTitleViewClickListener {

    /**
     * Holds the row's views so that a recycled row skips the findViewById lookups.
     */
    private static final class CircleViewHolder {
        public View portraitContainer;
        public TextView nameText;
        public ImageView icon;
        public ImageView bottomLine;
        public View selectIcon;
    }

    /**
     * Shows every circle and then one extra row, noneItem, which stands for "no circle". The
     * adapter shares the activity's circles list and so always reflects its current contents.
     */
    class CircleAdapter extends BaseAdapter {

        private final List<CircleInfo> items;

        private final Activity context;

        /**
         * Compared by reference in onItemClick to tell the "no circle" row apart from a real
         * circle.
         */
        private final CircleInfo noneItem = new CircleInfo();

        public CircleAdapter(Activity context, List<CircleInfo> list) {
            this.items = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // One more than the circles; with 3 circles the count is 4, and position 3 is the "no
            // circle" row.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object ret = null;

            if (position == items.size()) {
                ret = noneItem;
            } else {
                ret = items.get(position);
            }

            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            CircleViewHolder vh = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_movement_circle,
                        null);
                vh = new CircleViewHolder();
                convertView.setTag(vh);

                vh.nameText = (TextView)convertView.findViewById(R.id.tv_name);

                vh.bottomLine = (ImageView)convertView.findViewById(R.id.line_bottom);
                vh.portraitContainer = convertView.findViewById(R.id.iv_portrait);

                vh.icon = (ImageView)vh.portraitContainer.findViewById(R.id.iv_icon);
                vh.selectIcon = convertView.findViewById(R.id.iv_select);
            } else {
                vh = (CircleViewHolder)convertView.getTag();
            }

            // if none
            if (arg0 == items.size()) {
                vh.nameText.setText(R.string.movement_nobindcircle);
                vh.nameText.setPadding(0, 40, 0, 40);
                vh.bottomLine.setVisibility(View.VISIBLE);
                vh.portraitContainer.setVisibility(View.GONE);
                vh.selectIcon.setVisibility(View.GONE);
            } else {
                CircleInfo item = items.get(arg0);
                vh.nameText.setText(item.getName());
                vh.nameText.setPadding(0, 0, 0, 0);
                vh.portraitContainer.setVisibility(View.VISIBLE);
                vh.bottomLine.setVisibility(View.GONE);
                String path = item.getPortraitThumbnailUrl();
                ImageDisplayHelper.displayIcon(context, vh.icon, path);
                // The check mark shows only on the circle whose id matches the one the caller
                // passed in, and it does not move when another row is tapped.
                if (item.getCircleId().equals(selectedCircleId)) {
                    vh.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.selectIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

    }

    public static void launchForResult(Activity activity, String id, boolean checked, int reqid) {
        Intent i = new Intent(activity, PostMovementCircleActivity.class);
        // Extras are added only for a non-null id and a true flag; the receiver reads the missing
        // flag as false and the missing id as null.
        if (id != null) {
            i.putExtra("constant_id", id);
        }
        if (checked) {
            i.putExtra("contant_flag", checked);
        }
        activity.startActivityForResult(i, reqid);
    }

    private SettingsApi session;

    private CircleActions circleRepository;

    private CircleAdapter circleAdapter;

    private final List<CircleInfo> circles = new ArrayList<CircleInfo>();

    /**
     * Circle id from the caller, or null when none was bound; it drives the check mark and the
     * back-result rule.
     */
    private String selectedCircleId;

    /**
     * Flag value at launch; back navigation compares the toggle's current value with it to decide
     * whether to return a result.
     */
    private boolean wasChecked;

    private ToggleButton checkToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = Navigator.getSession(this);
        // Without a logged-in session the screen closes before any views or loads are set up.
        if (!Session.isLoggedIn(session)) {
            finish();
        } else {
            // 获取当前的选中圈子
            selectedCircleId = getIntent().getStringExtra("constant_id");

            wasChecked = getIntent().getBooleanExtra("contant_flag", false);
            // Restored circles are reused, and the load further down is skipped, so a restore
            // makes no request.
            if (savedInstanceState != null) {
                List<CircleInfo> items = savedInstanceState.getParcelableArrayList("state_data");
                if (items != null) {
                    circles.addAll(items);
                }
            }

            circleRepository = new CircleActions(this, session);

            initViews(savedInstanceState);
            if (savedInstanceState == null) {
                loadPage(1, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        // Nothing is saved for an empty list, so a restore then shows no circles. The cast holds
        // because the field is always an ArrayList.
        if (!circles.isEmpty()) {
            data.putParcelableArrayList("state_data", (ArrayList<CircleInfo>)circles);
        }
    }

    @Override
    protected boolean isEmpty() {
        return circles.isEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews(Bundle data) {
        super.initViews(data);
        TopTitleView topTitle = (TopTitleView)findViewById(R.id.title_bar);
        topTitle.setTitle(getString(R.string.movement_bindcircle));
        topTitle.setTopTitleViewClickListener(this);
    }

    @Override
    protected void onListViewReady(ListView list) {
        list.setOnItemClickListener(this);

        // The header is added as non-selectable with null data, and before setAdapter, so list
        // positions start with the header.
        View headerView = View.inflate(this, R.layout.item_movement_circle_header, null);
        checkToggle = (ToggleButton)headerView.findViewById(R.id.tb_check);
        list.addHeaderView(headerView, null, false);
        circleAdapter = new CircleAdapter(this, circles);
        list.setAdapter(circleAdapter);
        // wasChecked picks which starting call the toggle receives, so it opens in the state the
        // caller passed.
        if (wasChecked) {
            checkToggle.e();
        } else {
            checkToggle.f();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onProgress(int page, Object param, Object... datas) {
        // The first progress value is taken as the user's full circle list.
        setCircles((List<CircleInfo>)datas[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean refresh, Object data) {
        // The page argument is ignored; each load asks for all circles of the session's user.
        String uid = Session.getUserId(session);
        return circleRepository.loadCirclesForUser(task, uid);
    }

    @Override
    protected void onResult(ApiResult result) {
    }

    private void setCircles(List<CircleInfo> data) {
        // Clears and refills rather than appending, so a repeated load does not duplicate circles.
        circles.clear();
        circles.addAll(data);
        circleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // The header row has null data, so this check keeps a header tap from producing a result.
        if (obj != null) {
            CircleInfo item = (CircleInfo)obj;
            Intent ret = new Intent();
            // The "no circle" row leaves the result Intent without extras, so the caller sees
            // RESULT_OK with no id.
            if (item != circleAdapter.noneItem) {
                ret.putExtra("constant_id", item.getCircleId());
                ret.putExtra("cloudconstant_circleInfo", item);
                ret.putExtra("contant_flag", checkToggle.c());
            }

            setResult(RESULT_OK, ret);

            finish();
        }
    }

    @Override
    public void a(View v, boolean checked) {

    }

    @Override
    public void onBackPressed() {
        // Example: opened with a circle id and wasChecked false, then the toggle is switched on,
        // back returns that id with the toggle's new value. With no preselected circle, or with
        // the toggle unchanged, back uses the default behaviour.
        if(selectedCircleId != null && checkToggle.c() != wasChecked){
                Intent ret = new Intent();
                ret.putExtra("constant_id", selectedCircleId);
                ret.putExtra("contant_flag", checkToggle.c());
                setResult(RESULT_OK, ret);
                finish();
        }else{
            super.onBackPressed();
        }
    }
    
    
    @Override
    public void onTopTitleClick(TopTitleView titleView, View child, int action) {
        // Action 0 is the left title button; it follows the same rule as back.
        if (action == TopTitleView.ACTION_LEFT) {
            // Same rule as onBackPressed, except that the no-change case calls finish directly and
            // sets no result. Other actions are ignored.
            if(selectedCircleId != null && checkToggle.c() != wasChecked){
                Intent ret = new Intent();
                ret.putExtra("constant_id", selectedCircleId);
                ret.putExtra("contant_flag", checkToggle.c());
                setResult(RESULT_OK, ret);
                finish();
            }else{
                finish();
            }
        }
    }

}
