/*
 * Edits the ticket types and the currency of a Movement and returns them to the caller only when
 * something changed. Tickets come from saved state, from the Movement passed in, or, for a
 * movement that has an activity id but no tickets, from a LevelApi load. Adding, removing and
 * loading change tickets and displayTickets together; the adapter draws displayTickets, and both
 * lists hold the same ticket objects. Removing a ticket that has a server id records it in
 * deletedTicketIds, which also starts with the ids passed to start. Leaving by back or the title's
 * left action returns the lists and currency only if modified is set.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.MovementTicketData;
import com.zebra.android.ui.base.ListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.LevelApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;

import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动门票设置
 */
public class PostMovementPayActivity extends ListActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener,TopTitleView.OnTopTitleViewClickListener {
    /**
     * Used only to read the user's area code when choosing a default currency.
     */
    private SettingsApi session;
	
	private TopTitleView titleBar;
	private Movement movement;
	private PostMovementPayActivity.TicketAdapter adapter;
	private int currencyType;
	/**
	 * Set by any add, remove, edit or currency change; saveAndExit returns a result only when it
	 * is true.
	 */
	private boolean modified;
	private final List<MovementTicket> tickets = new ArrayList<MovementTicket>();// 门票列表
	private final List<MovementTicket> displayTickets = new ArrayList<MovementTicket>();// 显示的门票数据
	/**
	 * Holds string forms of removed server ticket ids, including those from earlier edits passed
	 * in through start.
	 */
	private final List<String> deletedTicketIds = new ArrayList<String>();// 删除的门票Id列表
	private static final int MAX_TICKETS = 10;// 最多创建10种门票

	private TextView currencyText;
	private View addButton;
	
    private static final String STATE_STATE = "state_state";
    private static final String STATE_LISTDATA = "state_listdata";
    private static final String STATE_LISTDATA1 = "state_listdata1";
    private static final String STATE_LISTDATA2 = "state_listdata2";
    private static final String STATE_TYPE = "state_type";

	/**
	 * The deleted id list is only put when non-empty, so onCreate reads null otherwise.
	 */
	public static void start(Activity activity, Movement movement, List<String> deletedTicketList, int requestCode) {
		Intent intent = new Intent(activity, PostMovementPayActivity.class);
		intent.putExtra("constant_data", movement);
		if (deletedTicketList != null && !deletedTicketList.isEmpty()) {
			intent.putStringArrayListExtra("cloudconstant_data", (ArrayList<String>) deletedTicketList);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);
		// Later code dereferences movement with no null check, so callers must always pass one.
		movement = (Movement) getIntent().getParcelableExtra("constant_data");
		if (savedInstanceState != null) {
			List<MovementTicket> data = savedInstanceState.getParcelableArrayList(STATE_LISTDATA);
			if (data != null) {
				tickets.addAll(data);
			}
			data = savedInstanceState.getParcelableArrayList(STATE_LISTDATA1);
			if (data != null) {
				displayTickets.addAll(data);
			}
			ArrayList<String> list = savedInstanceState.getStringArrayList(STATE_LISTDATA2);
			if (list != null) {
				deletedTicketIds.addAll(list);
			}
			modified = savedInstanceState.getBoolean(STATE_STATE);
			currencyType = savedInstanceState.getInt(STATE_TYPE);
		} else {
			List<String> data = getIntent().getStringArrayListExtra("cloudconstant_data");
			if (data != null && !data.isEmpty()) {
				deletedTicketIds.addAll(data);
			}
			currencyType = movement.getCurrencyType();
		}
		// 2: 人民币, 3: 港币
		if (currencyType != 2 && currencyType != 3) {
            if("86".equals(Session.getUser(session).getAreaCode())) {
                currencyType = 2;
            }else{
                currencyType = 3;
            }
		}
		initViews(savedInstanceState);
		// On a fresh start, an activity id with no tickets triggers a load of page 1, present
		// tickets are copied into both lists, and otherwise the list starts empty.
		if (savedInstanceState == null) {
			if (!TextUtils.isEmpty(movement.getActivityId()) && movement.getTickets() == null) {
				requestPage(1, false);
			} else if (movement.getTickets() != null) {
				tickets.addAll(movement.getTickets());
				displayTickets.addAll(movement.getTickets());
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty lists are not saved; on restore they read as null and stay empty.
		if (!tickets.isEmpty()) {
			outState.putParcelableArrayList(STATE_LISTDATA, (ArrayList<MovementTicket>)tickets);
		}
		if (!displayTickets.isEmpty()) {
			outState.putParcelableArrayList(STATE_LISTDATA1, (ArrayList<MovementTicket>)displayTickets);
		}
		if (!deletedTicketIds.isEmpty()) {
			outState.putStringArrayList(STATE_LISTDATA2, (ArrayList<String>)deletedTicketIds);
		}
		outState.putBoolean(STATE_STATE, modified);
		outState.putInt(STATE_TYPE, currencyType);
	}

	@Override
	protected boolean useRefreshView() {
		// No pull-to-refresh needed
		return false;
	}
	
	@Override
	protected boolean isListEmpty() {
		// Emptiness is judged by tickets, not displayTickets.
		return tickets.isEmpty();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTitle(R.string.movement_pay_setting);
        titleBar.setTopTitleViewClickListener(this);
		// This needs currencyText and addButton, which are assigned in onListViewReady, so that
		// must already have run.
		updateCurrencyText();
	}

	@Override
	protected void onListViewReady(ListView listView) {
		adapter = new PostMovementPayActivity.TicketAdapter(this, displayTickets);
		View addFooter = View.inflate(this, R.layout.item_movement_pay_footer, null);
		View addHeader = View.inflate(this, R.layout.item_movement_pay_header, null);
		addButton = addFooter.findViewById(R.id.add);
		// Stays disabled until updateCurrencyText sees a valid currency.
		addButton.setEnabled(false);
		addButton.setOnClickListener(this);
		View chooseBtn = addHeader.findViewById(R.id.chooseCurrency);
		chooseBtn.setOnClickListener(this);
		// A locked movement cannot change currency, so the button is disabled and dimmed.
		if (movement.isLocked()) {
			chooseBtn.setEnabled(false);
			chooseBtn.setAlpha(0.6f);
		}
		currencyText = (TextView) addHeader.findViewById(R.id.tv_currency);
		// Header and footer are added as non-selectable, so item clicks only reach ticket rows.
		listView.addFooterView(addFooter, null, false);
		listView.addHeaderView(addHeader, null, false);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// saveAndExit returns true once it has finished with a result; only then is default back
		// handling skipped.
		if (!saveAndExit()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView titleBar, View v, int index) {
		if (index == TopTitleView.ACTION_LEFT && !saveAndExit()) {
			finish();
		}
	}

	private boolean saveAndExit() {
		if (modified) {
			Intent data = new Intent();
			// Only tickets is returned, under the key names used here.
			data.putParcelableArrayListExtra("constant_data", (ArrayList<MovementTicket>)tickets);
			data.putExtra("contant_type", currencyType);
			if (!deletedTicketIds.isEmpty()) {
				data.putStringArrayListExtra("cloudconstant_data", (ArrayList<String>)deletedTicketIds);
			}
			setResult(Activity.RESULT_OK, data);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add) {
			// The limit counts displayed tickets; at 10 a toast names the limit instead of opening
			// the editor.
			if (displayTickets.size() >= MAX_TICKETS) {
				ToastUtil.show(this, getString(R.string.movement_ticket_overload, MAX_TICKETS));
			} else {
				String nextName = nextTicketName();
				TicketEditPopup.showWithType(this, titleBar, nextName);
			}
		} else if (id == R.id.cancel) {
			MovementTicket ticket = (MovementTicket) v.getTag();
			// A saved ticket that already has signups cannot be removed, so the tap is ignored.
			if (ticket.getTicketId() > 0 && ticket.getSignUpNumber() > 0) {
				return;
			}
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setMessage(getString(R.string.movement_ticket_removeconfirm));
			builder.setTag(ticket);
			builder.create();
			builder.setConfirmText("");
			builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					dialog.dismiss();
					// The ticket is read back from the dialog tag rather than from the outer
					// variable.
					MovementTicket ticket = (MovementTicket) dialog.getTag();
					removeTicket(ticket);
				}
			});
		} else if (id == R.id.chooseCurrency) {
			// The currency is fixed once any ticket in tickets has a signup.
			boolean bTick = false;
			for (MovementTicket ticket : tickets) {
				if (ticket.getSignUpNumber() > 0) {
					bTick = true;
					break;
				}
			}
			if (bTick) {//如果当前穿票已经有人购买则不能够修改控制币类型
				ToastUtil.show(this, R.string.movement_ticket_signuped2);
			} else {
				showCurrencyDialog();
			}
		}
	}
	
	/**
	 * 根据currencyType 设置币类型
	 */
	private void updateCurrencyText() {
		// Only 2 or 3 enable adding; any other value clears the symbol and disables the add
		// button.
		if (currencyType == 2) {
			currencyText.setText(getString(R.string.symbol_RMB));
			addButton.setEnabled(true);
		} else if (currencyType == 3) {
			currencyText.setText(getString(R.string.symbol_HKdollar));
			addButton.setEnabled(true);
		} else {
			currencyText.setText("");
			addButton.setEnabled(false);
		}
	}

	/**
	 * 币类型选择
	 */
	private void showCurrencyDialog() {
		final String[] currencies = { getString(R.string.RMB),
				getString(R.string.HKdollar) };
		ActionSheet sheet = new ActionSheet(this);
		sheet.setOnItemSelectListener(new ActionSheet.OnItemSelectListener() {
			@Override
			public void onItemSelect(View v, int position, String text,
					Object tag) {
				// Negative positions change nothing; 0 selects 2 and any other position selects 3.
				if (position >= 0) {
					if (position == 0) {
						currencyType = 2;
					} else {
						currencyType = 3;
					}
					updateCurrencyText();
					modified = true;
				}
			}
		});
		sheet.show(currencies, null);
	}

	private void removeTicket(MovementTicket ticket) {
		tickets.remove(ticket);
		displayTickets.remove(ticket);
		// Tickets without a positive id are just dropped; saved ones are recorded so the caller
		// can delete them.
		if (ticket.getTicketId() > 0) {
			deletedTicketIds.add(String.valueOf(ticket.getTicketId()));
		}
		adapter.notifyDataSetChanged();
		modified = true;
	}

	/**
	 * Scans tickets for names made of the base string plus digits and returns the base plus one
	 * more than the highest. Example: names B1, B3 and B2a give suffixes 1 and 3, since 2a is not
	 * all digits, so the result is B4; with no match it is B1.
	 */
	private String nextTicketName() {
		String nextName = getString(R.string.movement_ticket);
		int nextIndex = 1;
		for (MovementTicket ticket : tickets) {
			if (ticket.getName().startsWith(nextName)) {
				String num = ticket.getName().replace(nextName, "");
				if (!TextUtils.isEmpty(num) && TextUtils.isDigitsOnly(num)) {
					int index = Integer.parseInt(num);
					if (index >= nextIndex) {
						nextIndex = index + 1;
					}
				}
			}
		}
		return nextName + nextIndex;
	}

	@Override
	protected boolean useLoadMore() {
		return false;
	}

	/**
	 * A null list clears both lists; modified is not set, so a server load alone does not count as
	 * a change.
	 */
	private void setTickets(List<MovementTicket> tickets) {
        this.tickets.clear();
        if (tickets != null) {
            this.tickets.addAll(tickets);
        }
        this.displayTickets.clear();
        if (tickets != null) {
            this.displayTickets.addAll(tickets);
        }
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onProgress(int page, Object... values) {
		// values[0] is the result data handed to runner.run in loadInBackground.
		MovementTicketData data = (MovementTicketData) values[0];
		setTickets(data.getTicketList());
	}

	@Override
	protected ApiResult loadInBackground(TaskRunner runner, int page,
			boolean refresh) {
		ApiResult result = LevelApi.getActivityTicketList(this,
				movement.getActivityId());
		// Only a successful result's data is passed on; the result itself is returned either way.
		if (result != null && result.isSuccess()) {
			runner.run(result.getData());
		}
		return result;
	}

	@Override
	protected void onDataLoaded(ApiResult result) {
		if (result != null && !result.isSuccess()) {
			
		}
	}

	/**
	 * Appends to both lists and marks the screen modified so the new ticket is returned.
	 */
	public void addTicket(MovementTicket ticket) {
		tickets.add(ticket);
		displayTickets.add(ticket);
		adapter.notifyDataSetChanged();
		modified = true;
	}
	
	/**
	 * Both lists share the same ticket object, so flagging it and redrawing is enough.
	 */
	public void markTicketSelected(MovementTicket ticket) {
		ticket.setChanged(true);
		adapter.notifyDataSetChanged();
		modified = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		MovementTicket ticket = (MovementTicket) obj;
		// Unsaved tickets with id 0 are always editable; saved ones are editable only while nobody
		// has signed up.
		if (ticket.getTicketId() == 0) {
			TicketEditPopup.showWithTicket(this, titleBar, ticket);
		} else if (ticket.getSignUpNumber() > 0) {
			// 已经有人报名
			ToastUtil.show(this, R.string.movement_ticket_signuped);
		} else {
			TicketEditPopup.showWithTicket(this, titleBar, ticket);
		}
	}

	/**
	 * Holds the activity's own displayTickets list, so changes show after notifyDataSetChanged.
	 */
	private static class TicketAdapter extends BaseAdapter {
		private final List<MovementTicket> tickets;
		private PostMovementPayActivity activity;

		public TicketAdapter(PostMovementPayActivity activity, List<MovementTicket> tickets) {
			this.tickets = tickets;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public Object getItem(int position) {
			return tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			view = convertView;
			// Recycled rows reuse their ViewHolder from the view tag.
			if (view == null) {
				view = View.inflate(activity, R.layout.item_movement_pay, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			MovementTicket ticket = tickets.get(position);
			holder.ticketType.setText(ticket.getName());
			holder.ticketBudget.setText(ticket.getBudget() > 0 ? String
					.valueOf(ticket.getBudget()) : activity
					.getString(R.string.free_of_charge));
			holder.ticketLimit
					.setText(ticket.getNumberCountLimit() > 0 ? String
							.valueOf(ticket.getNumberCountLimit()) : activity.getString(R.string.movement_ticket_number_nulimit));
			if (TextUtils.isEmpty(ticket.getText())) {
				holder.descLayout.setVisibility(View.GONE);
			} else {
				holder.descLayout.setVisibility(View.VISIBLE);
				holder.ticketDesc.setText(ticket.getText());
			}
			// Both views are reset first because a recycled row may still show them.
			holder.countView.setVisibility(View.GONE);
			holder.signupView.setVisibility(View.GONE);
			// The remove button shows for unsaved tickets or a movement with no activity id; for
			// saved tickets it shows only when there are no signups.
			if (ticket.getTicketId() == 0 || TextUtils.isEmpty(activity.movement.getActivityId())) {
				holder.cancelButton.setVisibility(View.VISIBLE);
			} else {
				if (ticket.getSignUpNumber() > 0) {
					holder.countView.setVisibility(View.VISIBLE);
					holder.signupView.setVisibility(View.VISIBLE);
					holder.signupView.setText(activity.getString(
							R.string.movement_ticket_people,
							ticket.getSignUpNumber()) + " ");
				}
				if (ticket.getSignUpNumber() == 0) {
					holder.cancelButton.setVisibility(View.VISIBLE);
				} else {
					holder.cancelButton.setVisibility(View.GONE);
				}
			}
			// 0 means online payment; any other value means offline.
			if (ticket.getOnlineOrTheLine() == 0) {
				holder.payType.setText(R.string.select_online_payment);
			} else {
				holder.payType.setText(R.string.select_offline_payment);
			}
			// The tag lets onClick's cancel branch find this row's ticket.
			holder.cancelButton.setTag(ticket);
			holder.cancelButton.setOnClickListener(activity);
			return view;
		}

		static class ViewHolder {
            private TextView ticketType;
            private TextView ticketBudget;
            private TextView ticketLimit;
            private TextView payType;
            private TextView ticketDesc;
            private TextView countView;
            private TextView signupView;
            private View descLayout;
            private ImageButton cancelButton;

			public ViewHolder(View view) {
				ticketType = (TextView) view.findViewById(R.id.ticket_type);
				ticketBudget = (TextView) view.findViewById(R.id.ticket_budge);
				ticketLimit = (TextView) view.findViewById(R.id.ticket_limit);
				payType = (TextView) view.findViewById(R.id.ticket_paytype);
				ticketDesc = (TextView) view.findViewById(R.id.ticket_desc);
				countView = (TextView) view.findViewById(R.id.count);
				signupView = (TextView) view.findViewById(R.id.ticket_signup);
				descLayout = view.findViewById(R.id.ll_desc);
				cancelButton = (ImageButton) view.findViewById(R.id.cancel);
			}
		}
	}
}
