/*
 * Binds each row of a notification cursor into an item_match_notify view and picks a layout from
 * the TITLE column. "apply", "onPayResult" and "request" rows show a date line plus either an
 * agree button or an agreed/refused label, and any other value shows only the BATTLETIP text.
 * bindView stores three things as tags on the agree button: the row id, a type constant and the
 * battle id. onClick, which bindView registers as the button's listener, reads those tags back to
 * start a MatchNotificationDetailActivity.ResponseTask. Columns are found by name, so the cursor
 * must expose those names.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.circle.DateFormatter;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.data.session.CircleActions;
import app.settings.SettingsApi;
import app.util.DateFormatUtil;

import java.util.Date;

class CircleNotificationAdapter extends CursorAdapter implements OnClickListener, CircleActions.ResultCallback {

	/**
	 * These type constants are stored under the bt_agree tag key, and onClick compares against
	 * them to pick which ResponseTask variant to start.
	 */
	static final String TYPE_APPLY = "APPLY";
	static final String TYPE_RESULT = "RESULT";
	static final String TYPE_REQUEST = "TYPE_REQUEST";
	private final Activity activity;
	private final SettingsApi session;
	private final String TAG = "CircleNotificationAdapter";
	/**
	 * The Activity serves as the CursorAdapter context and is also used for string lookup, image
	 * loading and each ResponseTask. The session is passed through to every ResponseTask.
	 */
	public CircleNotificationAdapter(Activity context, SettingsApi session, Cursor c) {
		super(context, c);
		this.activity = context;
		this.session = session;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Column indexes are looked up by name on every bind, and getColumnIndex returns -1 when a
		// name is absent.
		int msgTImeColumn = cursor.getColumnIndex("MESSAGETIME");
		int startTimeColumn = cursor.getColumnIndex("STARTTIME");
		int typeColumn = cursor.getColumnIndex("OBJECTNAME");
		int statusColumn = cursor.getColumnIndex("BATTLESTATUS");
		int iconUrlColumn = cursor.getColumnIndex("ICONURL");
		int applyIdColumn = cursor.getColumnIndex("APPLYID");
		int tipColumn = cursor.getColumnIndex("BATTLETIP");
		int subjectTypeColumn = cursor.getColumnIndex("SUBJECTTYPE");
		int mainTypeColumn  = cursor.getColumnIndex("TITLE"); //映射主要类型，apply，request ,onPayResult
		int resultIdColumn = cursor.getColumnIndex("RESULTID"); 
		int battleIdColumn = cursor.getColumnIndex("BATTLEID");
		int senderNameColumn = cursor.getColumnIndex("SENDERNAME"); //发送者名字
		int senderIdColumn = cursor.getColumnIndex("SENDER"); //发送者Id
		
		// Nullable id columns become Java null and a null SUBJECTTYPE becomes -1, so later checks
		// can tell a missing value from a real one.
		String applyId = cursor.isNull(applyIdColumn)?null:cursor.getString(applyIdColumn);
		String resultId = cursor.isNull(resultIdColumn)?null:cursor.getString(resultIdColumn);
		String battleId = cursor.isNull(battleIdColumn)?null:cursor.getString(battleIdColumn);
		int subjectType = cursor.isNull(subjectTypeColumn)?-1:cursor.getInt(subjectTypeColumn);
		// mainType selects the branch below; null or any unlisted value falls through to the
		// plain-tip branch.
		String mainType = cursor.getString(mainTypeColumn);
		
		TextView titleView = (TextView) view.findViewById(R.id.tv_title);
		TextView timeStampView = (TextView) view.findViewById(R.id.tv_tiemstamp);
		TextView dateView = (TextView) view.findViewById(R.id.tv_date);
		// The icon ImageView sits inside the iv_portrait container, so it is looked up within that
		// view.
		ImageView iconView = (ImageView) view.findViewById(R.id.iv_portrait).findViewById(R.id.iv_icon);
		TextView statusView = (TextView) view.findViewById(R.id.tv_status);
		Button agreeView = (Button) view.findViewById(R.id.bt_agree);
		
		// MESSAGETIME is read as epoch milliseconds to build the Date.
		timeStampView.setText(DateFormatter.formatDisplayTime(activity, new Date(cursor.getLong(msgTImeColumn))));
		
		// Only a present SUBJECTTYPE other than 1 gets the bordered portrait, while a null column
		// or a value of 1 uses displayIcon. For example, SUBJECTTYPE 2 shows a bordered portrait
		// and a null SUBJECTTYPE shows the plain icon.
		if ((!cursor.isNull(subjectTypeColumn)) && subjectType != 1) {
			ImageDisplayHelper.displayBorderedPortrait(activity, iconView, cursor.getString(iconUrlColumn));
		}
		else {
			ImageDisplayHelper.displayIcon(activity, iconView, cursor.getString(iconUrlColumn));
		}
		
		String battleTip = cursor.getString(tipColumn);
		// APPLYSTATUS drives all three action branches, and a null value counts as 0, meaning
		// pending.
		int statusCol = cursor.getColumnIndex("APPLYSTATUS");
		//status => 0=apply,1=agree,2=refuse
		int statusVal = 0;

		// Clears the type tag left over from a recycled row, so a row that ends in the fallback
		// branch carries no type and onClick matches none of its cases.
		agreeView.setTag(R.id.bt_agree,null);

		//tag(title)
		agreeView.setTag(R.id.tv_title,battleId);
		//显示二级标题时间
		if("apply".equals(mainType)){
			//约赛信息
			titleView.setText(activity.getString(
					R.string.match_apply_message, cursor.getString(typeColumn)));
			
			
			// STARTTIME, also in epoch milliseconds, fills the second line with date and time for
			// apply rows.
			String timeStr = DateFormatUtil.formatDateTime(new Date(cursor.getLong(startTimeColumn)));
			dateView.setText(activity.getString(R.string.match_time_format,
					timeStr));
			dateView.setVisibility(View.VISIBLE);
			
			
			statusVal = cursor.isNull(statusCol)?0:cursor.getInt(statusCol);
			// The default (keyless) tag carries the apply id, which onClick parses as an int.
			agreeView.setTag(applyId);
			agreeView.setTag(R.id.bt_agree, TYPE_APPLY);
			// Status 0 shows only the agree button and wires it to this adapter. Statuses 1 and 2
			// hide the button and show the agreed or refused label.
			if (statusVal == 0) {
				statusView.setVisibility(View.GONE);
				agreeView.setVisibility(View.VISIBLE);
				agreeView.setOnClickListener(this);
			} else if(statusVal == 1){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_agree);
			}else if(statusVal == 2){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_refuse);
			}
			
		}else if("onPayResult".equals(mainType)){
			//收入信息
			titleView.setText(battleTip);
			// Income rows use the same STARTTIME line and status handling as apply rows but take
			// their title straight from BATTLETIP.
			String timeStr = DateFormatUtil.formatDateTime(new Date(cursor.getLong(startTimeColumn)));
			dateView.setText(activity.getString(R.string.match_time_format,
					timeStr));
			dateView.setVisibility(View.VISIBLE);
			
			statusVal = cursor.isNull(statusCol)?0:cursor.getInt(statusCol);
			
			// The result id takes the apply id's place in the default tag, and TYPE_RESULT marks
			// the row for onClick.
			agreeView.setTag(resultId);
			agreeView.setTag(R.id.bt_agree, TYPE_RESULT);
			if (statusVal == 0) {
				statusView.setVisibility(View.GONE);
				agreeView.setVisibility(View.VISIBLE);
				agreeView.setOnClickListener(this);
			} else if(statusVal == 1){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_agree);
			}else if(statusVal == 2){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_refuse);
			}
			
		}else if("request".equals(mainType)){
			//与我相关
			int matchTitleColumn = cursor.getColumnIndex("SUBJECTNAME");
			// Request rows build the title from SUBJECTNAME and format STARTTIME with formatDate
			// rather than formatDateTime.
			titleView.setText(activity.getString(
					R.string.match_battle_message, cursor.getString(matchTitleColumn)));
			String timeStr = DateFormatUtil.formatDate(new Date(cursor.getLong(startTimeColumn)));
			dateView.setText(activity.getString(R.string.match_time_format,
					timeStr));
			dateView.setVisibility(View.VISIBLE);
			
			statusVal = cursor.isNull(statusCol)?0:cursor.getInt(statusCol);
			
			// The default tag holds the battle id here, but onClick sends 0 as the numeric id for
			// this type and uses the battle id from the tv_title tag instead.
			agreeView.setTag(battleId);
			agreeView.setTag(R.id.bt_agree, TYPE_REQUEST);
			if (statusVal == 0) {
				statusView.setVisibility(View.GONE);
				agreeView.setVisibility(View.VISIBLE);
				agreeView.setOnClickListener(this);
			} else if(statusVal == 1){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_agree);
			}else if(statusVal == 2){
				statusView.setVisibility(View.VISIBLE);
				agreeView.setVisibility(View.GONE);
				statusView.setText(R.string.already_refuse);
			}
		}
		else {
			// In the fallback only the tip text and message timestamp are shown; the date line,
			// status label and button are hidden.
			titleView.setText(battleTip);
			dateView.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
			agreeView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are inflated without a parent, and bindView fills them afterwards.
		return View.inflate(activity, R.layout.item_match_notify, null);
	}
	
	@Override
	public void onClick(View v) {
		// These tags come from bindView: the default tag is the row id string, the bt_agree key
		// holds the type constant and the tv_title key holds the battle id.
		String id = (String) v.getTag();//消息ID
		Object type = v.getTag(R.id.bt_agree);
		String title = (String)v.getTag(R.id.tv_title);
		// RESULT and APPLY rows parse the stored id as an int, so a tag of "42" starts the task
		// with 42. All three calls pass true as the last argument.
		if (TYPE_RESULT.equals(type)) {
			new MatchNotificationDetailActivity.ResponseTask(activity, session,TYPE_RESULT,title, Integer.parseInt(id), true).execute();

		}else if(TYPE_APPLY.equals(type)){
			new MatchNotificationDetailActivity.ResponseTask(activity, session,TYPE_APPLY, title,Integer.parseInt(id), true).execute();

		}else if(TYPE_REQUEST.equals(type)&&null!=title){
			// REQUEST rows start a task only when a battle id was stored, and send 0 in place of a
			// numeric id.
			new MatchNotificationDetailActivity.ResponseTask(activity, session,TYPE_REQUEST, title,0, true).execute();
		}
	}

	/**
	 * The ResultCallback hook does nothing in this adapter.
	 */
	@Override
	public void onResult(boolean success) {

	}
	
}
