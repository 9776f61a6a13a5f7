/*
 * Lets the user record the final score of each side of a match, plus a short note, and submit it.
 * The match comes from the launch intent, or from saved state when present, and is then reloaded
 * through BattleApi.getBattleDetail on a background task. The reloaded match fills the form. The
 * score fields accept digits only, drop a leading zero and clamp at 200. On submit, SubmitTask
 * first updates a target user's result status when one was given, then sends the result; on
 * success it returns RESULT_OK with the match's activity id and closes the screen.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchResult;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ApiClient;
import app.api.BattleApi;
import app.concurrent.ThreadPools;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.util.ToastUtil;

/**
 * 球赛战绩活动
 * 
 */
public class RecordResultActivity extends DialogActivityBase implements View.OnClickListener {

	private TopTitleView titleBar;
	private TextView themeText;
	private TextView subjectText;
	private TextView objectText;
	private EditText subjectPoint;
	private EditText objectPoint;
	private EditText infoText;
	private Button recordButton;

	private Match match;
    /**
     * From the "constant_id" extra, 0 when absent; a positive value skips prefilling a stored
     * result and makes SubmitTask update that user's status first.
     */
    private int targetUserId;
	private Handler uiHandler;
    private SettingsApi user;
    private String userId;
	private String matchId;


    public static void start(Activity activity, Match match) {
        // Request code -1 means startActivityForResult delivers no result back, so this acts like
        // a plain start.
        startForResult(activity, match, 0, -1);
    }


    public static void start(Activity activity, Match match, int requestCode) {
        startForResult(activity, match, 0, requestCode);
    }

    /**
     * Start activity.
     *
     * @param activity
     *            Activity
     */
    public static void startForResult(Activity activity, Match match, int targetId, int requestCode) {
        Intent intent = new Intent(activity, RecordResultActivity.class);
        intent.putExtra("constant_data", match);
        // The id extra is only written for a positive target, so the reader's default of 0 stands
        // for no target.
        if(targetId > 0) {
            intent.putExtra("constant_id", targetId);
        }
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Start activity.
     * 
     * @param fragment
     *           Fragment
     */
    public static void start(Fragment fragment, Match match) {
        startForResult(fragment, match, 0, -1);
    }


    public static void start(Fragment fragment, Match match, int requestCode) {
        startForResult(fragment, match, 0, requestCode);
    }

    /**
     * Start activity.
     * 
     * @param fragment
     *           Fragment
     */
    public static void startForResult(Fragment fragment, Match match, int targetId, int requestCode) {
        // The fragment itself launches the screen, so the result goes to the fragment's
        // onActivityResult rather than to its activity.
        Intent intent = new Intent(fragment.getActivity(), RecordResultActivity.class);
        intent.putExtra("constant_data", match);
        if(targetId > 0) {
            intent.putExtra("constant_id", targetId);
        }
        fragment.startActivityForResult(intent, requestCode);
    }


	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_record_result);
		// Without a match extra the screen closes before any view or session setup.
		if (!initExtras()) {
			finish();
			return;
		}
		uiHandler = new Handler();
        user = Navigator.getSession(this);
		userId = Session.getUserId(user);

        // Taken from the intent's match, before a restored match may replace the field below.
        matchId = match.getActivityId();

		if (state != null) {
			Match localMatch = state.getParcelable("state_data");
			if (localMatch != null) {
				this.match = localMatch;
			}
			
		}

		initViews();
		// The showLoading flag is not used; every refresh reloads the match from the server.
		refresh(false);
	}

	private boolean initExtras() {

		match = getIntent().getParcelableExtra("constant_data");
		if (match == null){
			return false;
        }

        targetUserId = getIntent().getIntExtra("constant_id", 0);

		return true;
	}

	private void initViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		themeText = (TextView) findViewById(R.id.tv_record_theme);
		subjectPoint = (EditText) findViewById(R.id.et_record_subject);
		subjectText = (TextView) findViewById(R.id.tv_record_subject);
		objectPoint = (EditText) findViewById(R.id.et_record_object);
		objectText = (TextView) findViewById(R.id.tv_record_object);
		subjectPoint.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// With more than one character a leading zero is dropped, e.g. "07" becomes "7";
				// setText runs this watcher again with the new text.
				if (subjectPoint.length() > 0) {	
					if (String.valueOf(s).startsWith("0") && subjectPoint.length() > 1) {
						subjectPoint.setText(String.valueOf(s).substring(1, subjectPoint.length()));
						subjectPoint.setSelection(subjectPoint.length());
					}
					int point = Integer.parseInt(String.valueOf(s));
					// A value above 200 is replaced by 200, e.g. typing 250 leaves "200"; the
					// filters set at the end of initViews keep input to at most three digits.
					if (point > 200) {
						subjectPoint.setText("200");
						subjectPoint.setSelection(subjectPoint.length());
					}
				}
			}
		});
		objectPoint.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same leading-zero and 200 cap rules as the subject field above.
				if (objectPoint.length() > 0) {	
					if (String.valueOf(s).startsWith("0") && objectPoint.length() > 1) {
						objectPoint.setText(String.valueOf(s).substring(1, objectPoint.length()));
						objectPoint.setSelection(objectPoint.length());
					}
					int point = Integer.parseInt(String.valueOf(s));
					if (point > 200) {
						objectPoint.setText("200");
						objectPoint.setSelection(objectPoint.length());
					}
				}
			}
		});
		infoText = (EditText) findViewById(R.id.et_record_info);
		// Limits the note to 100 characters.
		infoText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		recordButton = (Button) findViewById(R.id.btn_record);
		recordButton.setOnClickListener(this);
		// setFilters replaces the whole filter list, so each score field ends up with exactly the
		// digit filter and a three-character limit.
		subjectPoint.setFilters(new InputFilter[]{new DigitsFilter(),new InputFilter.LengthFilter(3)});
		objectPoint.setFilters(new InputFilter[]{new DigitsFilter(),new InputFilter.LengthFilter(3)});
	}

	private void showMatch(Match m) {
		match = m;
		themeText.setText(match.getTheme()); 
		subjectText.setText(match.getSubjectName());
		objectText.setText(match.getObjectName());
        MatchResult result = match.getBattleResult();
        // Stored scores are prefilled only when there is no target user; a score of 0 is not
        // written, so that field stays empty.
        if(targetUserId == 0 && result != null) {
            int score0 = result.getSubjectResult();
            int score1 = result.getObjectResult();

            if(score0 > 0) {
                subjectPoint.setText(String.valueOf(score0));
            }
            if(score1 > 0) {
                objectPoint.setText(String.valueOf(score1));
            }
            if(!TextUtils.isEmpty(result.getDescription())) {
                infoText.setText(result.getDescription());
            }
        }
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_record:
			// Checks run in order: both fields non-empty, then digits only, then each score within
			// 0 to 200 inclusive, with a different toast for each failure.
			if(validateInput()) {
				String str0 = subjectPoint.getText().toString().trim();
				String str1 = objectPoint.getText().toString().trim();
				if(!TextUtils.isEmpty(str0) && !TextUtils.isEmpty(str1)) {
					if(TextUtils.isDigitsOnly(str0) && TextUtils.isDigitsOnly(str1)) {
						int score0 = Integer.parseInt(str0);
						int score1 = Integer.parseInt(str1);
						if(score0 >= 0 && score0 <= 200 && score1 >= 0 && score1 <= 200) {
							String description = infoText.getText().toString().trim();
							// The trimmed note goes to the task together with the two scores and
							// the target user id.
							new SubmitTask(this, user, match, targetUserId, score0, score1, description).execute(new Void[0]);
						} else {
							ToastUtil.show(this, R.string.match_record_request3);
						}
					} else {
						ToastUtil.show(this, R.string.match_record_request2);
					}
				} else {
					ToastUtil.show(this, R.string.match_record_request);
				}
			}
			break;

		}
	}
	
	private boolean validateInput() {
		// The subject field is checked first, but both empty cases show the same tip.
		if (TextUtils.isEmpty(subjectPoint.getText())) {
			ToastUtil.show(self, R.string.match_record_tip);
			return false;
		} else if (TextUtils.isEmpty(objectPoint.getText())) {
			ToastUtil.show(self, R.string.match_record_tip);
			return false;
		}
		return true;
	}

	private void refresh(boolean showLoading) {
		loadMatch();
	}
	
	private void loadMatch() {
		// On API 11 and later the task runs on the ThreadPools executor instead of AsyncTask's
		// default serial one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadMatchTask(this, match.getActivityId()).executeOnExecutor(ThreadPools.getExecutor());
		else
			new LoadMatchTask(this, match.getActivityId()).execute();
	}
	
	private class LoadMatchTask extends AsyncTask<Void, Match, ApiResult> {
		private final RecordResultActivity owner;
		private final String matchId;

		public LoadMatchTask(RecordResultActivity owner, String matchId) {
			this.owner = owner;
			this.matchId = matchId;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiResult result = BattleApi.getBattleDetail(owner, matchId);
			if (result != null && result.isSuccess()) {
				// publishProgress moves the match to onProgressUpdate on the main thread, where
				// showMatch updates the views.
				publishProgress((Match) result.getData());
			}
			return result;
		}

		protected void onProgressUpdate(Match... values) {
			super.onProgressUpdate(values);
			Match match = values[0];
			owner.showMatch(match);
		};

		@Override
		protected void onPostExecute(ApiResult result) {
			super.onPostExecute(result);
			// On success nothing more is needed, since the match was already shown through
			// progress; on failure the error is shown.
			if (result != null && result.isSuccess()) {

			} else {
				ApiClient.showResultError(owner, result);
			}
		}
	}
	
	//输入控制
	private static class DigitsFilter implements InputFilter
    {
        public DigitsFilter()
        {
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        {
            // An inserted chunk with any non-digit is dropped whole by returning an empty string;
            // deletions pass because an empty source counts as digits only.
            String sourceText = source.toString();
            if(!TextUtils.isDigitsOnly(sourceText)){
                return "";
            }
            return source; 
        } 
    }

    //提交任务
    static class SubmitTask extends BaseTask {

        private final Activity activity;
        private final SettingsApi user;
        private final Match match;
        private final int subjectScore;
        private final int objectScore;
        private final int targetUserId;
        private final String info;

        public SubmitTask(Activity activity, SettingsApi user, Match match, int targetUserId,
                          int score1, int score2, String info) {
            super(activity);
            this.activity = activity;
            this.subjectScore = score1;
            this.user = user;
            this.objectScore = score2;
            this.targetUserId = targetUserId;
            this.match = match;
            this.info = info;
        }
        /**
         * With a positive target user, its result status is updated first and the local notify
         * record is changed to status 2 only if that call succeeds; a failed call stops here and
         * returns that failure.
         */
        protected ApiResult submitRecord(Void... params) {
            ApiResult result = null;
            String userId = Session.getUserId(user);
            if(targetUserId > 0) {
                result = BattleApi.updateResultStatus(activity, targetUserId, userId,false);
                if(result == null || !result.isSuccess()) {
                    return result;
                }
                BattleNotifyDao.updateApplyStatusByResultId(activity, userId, targetUserId, 2);
            }

            // The match result is always sent last, and its outcome alone decides whether the
            // screen closes.
            result = BattleApi.setBattleResult(activity, match.getActivityId(), subjectScore, objectScore, userId, info);
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // submitRecord does not use its parameters.
            return submitRecord((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((ApiResult) o);
        }

        /**
         * Calls the base onPostExecute first, then on success returns the match's activity id
         * under "constant_id" with RESULT_OK and closes the screen.
         */
        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                Intent it = new Intent();
                it.putExtra("constant_id", match.getActivityId());
                activity.setResult(Activity.RESULT_OK, it);
                activity.finish();
            } else {
                ApiClient.showResultError(activity, result);
            }
        }

    }
}
