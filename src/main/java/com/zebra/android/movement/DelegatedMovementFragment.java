/*
 * A paged list of the user's delegated movements, shown in manage mode, with actions to view
 * sign-ups and check tickets. The base class drives loading: loadInBackground fetches pages and
 * pushes each one through tr.run into onProgress, which calls appendPage. onResult then corrects
 * hasNext on the same page object appendPage stored, and getLoadMorePage reads that flag to choose
 * the next page. The list and the last page entry are fields shared by these methods and are saved
 * and restored across re-creation.
 */
package com.zebra.android.movement;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.RefreshListFragmentBase;
import com.zebra.android.ui.lightui.LoadingView;
import app.settings.SettingsApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.task.TaskRunner;
import app.http.ApiResult;
import app.api.ActivityConsignApi;
import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

public class DelegatedMovementFragment extends RefreshListFragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for MovementActivity; only this code with a success result triggers a reload.
     */
    private static final int REQUEST_REFRESH = 1;
    /**
     * The page size sent to the server, and the threshold onResult uses to decide whether another
     * page can follow.
     */
    private static final int PAGE_SIZE = 20;

    private MovementAdapter adapter;
    private MovementPageListEntry pageEntry;
    /**
     * Shared by reference with the adapter, so it is only changed in place and never reassigned.
     */
    private final List<Movement> movementList = new ArrayList<>();
    private SettingsApi session;
    /**
     * Non-null from the start, so onRequestPermissionsResult always has a movement to pass on.
     */
    private Movement selectedMovement = new Movement();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = Navigator.getSession(this.getActivity());
        if (savedInstanceState != null) {
            // Restores the last page entry and list from the saved state so paging resumes without
            // reloading; the first page is only fetched when no state exists.
            this.pageEntry = (MovementPageListEntry) savedInstanceState.getParcelable("state_data2post");
            ArrayList list = savedInstanceState.getParcelableArrayList("state_listdata2");
            if (list != null)
                this.movementList.addAll(list);
        }

        // Created after the restore, so the adapter starts over a list already filled from saved
        // state.
        this.adapter = new MovementAdapter(this.getActivity(), this.movementList, MovementAdapter.MODE_MANAGE);
        this.adapter.setListener(new MovementAdapter.OnMovementActionListener() {
            @Override
            public void onEdit(Movement movement) {

            }

            @Override
            public void onSee(Movement movement) {
                // The publisher id is set on the passed movement object itself before the sign-up
                // list opens.
                movement.setPublisherUserId(Session.getUserId(session));
                SignedUpActivity.startWithFlag(DelegatedMovementFragment.this.getActivity(), movement, true);
            }

            @Override
            public void onCheck(final Movement movement) {
                // Kept in a field so onRequestPermissionsResult can open the ticket check for this
                // movement once the camera permission is granted.
                selectedMovement = movement;
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The permission is requested directly when no rationale is due; otherwise the
                    // dialog explains the need and asks again once confirmed.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.CAMERA)) {
                        // Request code 126 must match the check in onRequestPermissionsResult.
                        DelegatedMovementFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA
                        }, 126);
                    } else {
                        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                        builder.setMessage(getString(R.string.allow_to_accesscamra));
                        // With auto-dismiss off, the confirm listener closes the dialog itself
                        // before requesting again.
                        builder.getDialog().setAutoDismiss(false);
                        builder.setTitle("");
                        builder.setSingleButton();
                        builder.getDialog().setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                dialog.dismiss();
                                DelegatedMovementFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA
                                }, 126);
                            }
                        });
                        builder.show();
                    }
                } else {
                    BarCodeCheckActivity.startTicketCheck(getActivity(), movement);
                }
            }
        });
        if (savedInstanceState == null)
            this.loadPage(1, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved only when non-empty; on restore a missing list just leaves the list
        // empty and no first page is loaded.
        if (!this.movementList.isEmpty())
            outState.putParcelableArrayList("state_listdata2", (ArrayList) this.movementList);
        if (this.pageEntry != null)
            outState.putParcelable("state_data2post", this.pageEntry);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of -1 is Activity.RESULT_OK; the list is reloaded from page 1 after the detail
        // screen reports a change.
        if (resultCode == -1 && requestCode == REQUEST_REFRESH)
            this.loadPage(1, true);
    }

    @Override
    protected boolean shouldAutoLoad() {
        // Automatic loading is off; the first page is requested from onCreate, and only when there
        // is no saved state.
        return false;
    }

    @Override
    protected void onEmptyViewCreated(View emptyView) {

    }

    @Override
    protected void onStatusHelperReady(LoadingView statusLoadingHelper) {
        statusLoadingHelper.setTextResources(R.string.common_loading, R.string.no_movement_yet);
    }

    @Override
    protected void onListViewReady(ListView lvContent2) {
        // The fragment handles row taps, and the adapter built in onCreate is attached to the list
        // here.
        lvContent2.setOnItemClickListener(this);
        lvContent2.setDividerHeight(0);
        lvContent2.setAdapter(this.adapter);
    }

    @Override
    protected boolean isEmpty2() {
        // Emptiness is judged by the fragment's own list, which appendPage fills.
        return this.movementList.isEmpty();
    }

    /**
     * For example, after page 2 with hasNext set, the next request is for page 3.
     */
    @Override
    protected int getLoadMorePage() {
        // Returns -1 when there is no page entry yet or the server says there is no next page,
        // which stops further loading.
        return this.pageEntry != null && this.pageEntry.isHasNext() ? this.pageEntry.getPageNo() + 1 : -1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_find) {
            // Goes to the main screen with these two values and finishes the host activity.
            ZebraActivity.start(this.getActivity(), "TAG_TAB_MAIN", "MOVEMENT");
            this.getActivity().finish();
        }

    }

    private void appendPage(MovementPageListEntry page) {
        // The latest page becomes the paging state, whatever its number.
        this.pageEntry = page;
        // Page 1 replaces the list, so refreshes and the quick first result do not duplicate
        // entries; later pages are appended.
        if (page.getPageNo() == 1)
            this.movementList.clear();
        // A page with a null list still replaces the paging state and, as page 1, still clears the
        // list.
        if (this.pageEntry.getActivityList() != null)
            this.movementList.addAll(this.pageEntry.getActivityList());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProgress(Object... values) {
        // Only page entries are handled and other progress values are ignored; values must be
        // non-empty because values[0] is read.
        if (values[0] instanceof MovementPageListEntry)
            this.appendPage((MovementPageListEntry) values[0]);
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner tr, int pageNo, boolean refresh) {
        ApiResult _result = null;
        String userId = Session.getUserId(this.session);
        // With no activity attached, the load makes no request and returns null.
        if (this.getActivity() == null)
            return _result;
        else {
            // The first page is shown from the quick result before the paged request finishes
            if (pageNo == 1 && !refresh) {
                // The quick result is only fetched on a non-refresh first load; a refresh goes
                // straight to the paged request, whose page 1 then replaces it.
                ApiResult actResult = ActivityConsignApi.fetchConsignedActivity(this.getActivity(), userId);
                if (actResult != null && actResult.isSuccess())
                    tr.run((MovementPageListEntry) actResult.getData());
            }
            // Both results pass through tr.run into onProgress, so the list may be updated twice
            // for page 1.
            _result = ActivityConsignApi.fetchConsignedActivityPage(this.getActivity(), userId, pageNo, PAGE_SIZE);

            if (_result != null && _result.isSuccess())
                tr.run((MovementPageListEntry) _result.getData());

            // The paged result is returned even when it failed, and onResult receives it.
            return _result;
        }
    }

    @Override
    protected void onResult(ApiResult result) {
        // Only successful results are touched. The page is the object loadInBackground passed to
        // tr.run, so the corrected flag reaches pageEntry and getLoadMorePage.
        if (result != null && result.isSuccess()) {
            MovementPageListEntry page = (MovementPageListEntry) result.getData();
            // The server's hasNext flag is corrected by page fill: a full page of 20 means more
            // may follow, a short page means none, e.g. 20 items sets true and 13 sets false.
            if (!page.isHasNext())
                page.setHasNext(page.getActivityList() != null && page.getActivityList().size() >= PAGE_SIZE);
            else if (page.getActivityList() != null && page.getActivityList().size() < PAGE_SIZE)
                page.setHasNext(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Movement movement = (Movement) parent.getItemAtPosition(position);
        // Status 3 movements are not opened; a notice dialog is shown instead.
        if (movement.getActivityStatus() == 3) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this.getActivity());
            builder.setMessage(this.getString(R.string.is_block_movement));
            builder.setSingleButton();
            builder.show();
            builder.setTitle("");
        } else
            MovementActivity.startForResult(this, movement, REQUEST_REFRESH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 126) {
            // An empty result array, as when the request is interrupted, is ignored without a
            // toast.
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the movement stored by onCheck; if the fragment was re-created in
                    // between, the field holds a fresh empty Movement.
                    BarCodeCheckActivity.startTicketCheck(getActivity(), selectedMovement);
                } else {
                    ToastUtil.showToast(getContext(), R.string.fail_take_photo);
                }
            }
        }
    }
}
