/*
 * Base for background tasks that may show a LoadingDialog while they run. The constructor builds
 * and shows the dialog, setting the message only when one is given, and both completion paths
 * dismiss it. Failures while showing or dismissing are printed and ignored, so the dialog never
 * stops the task. executeTask runs the work on the executor from ThreadPools from Honeycomb on,
 * and with plain execute on older systems.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.widget.LoadingDialog;
import app.concurrent.ThreadPools;

/**
 * AsyncTask that can show a LoadingDialog from construction until onPostExecute or onCancelled dismisses it.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context context;
    private LoadingDialog loadingDialog;

    public BaseTask(Context context) {
        this(context, null, true);
    }

    public BaseTask(Context context, String message) {
        this(context, message, true);
    }

    public BaseTask(Context context, String message, boolean showLoading) {
        this.context = context;
        // With showLoading false, the dialog stays null and both dismiss steps are skipped.
        if (showLoading) {
            try {
                loadingDialog = new LoadingDialog(this.context);
                if (null != message) {
                    loadingDialog.setMessage(message);
                }
                loadingDialog.show();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (null != loadingDialog) {
            try {
                loadingDialog.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (null != loadingDialog) {
            try {
                loadingDialog.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public void executeTask(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(ThreadPools.getExecutor(), params);
        } else {
            execute(params);
        }
    }
}
