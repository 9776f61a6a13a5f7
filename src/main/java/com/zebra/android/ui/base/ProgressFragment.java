/*
 * Fragment base that shows and hides a LoadingDialog. When its view is destroyed, it removes every
 * callback and message queued on a handler that subclasses may assign.
 */
package com.zebra.android.ui.base;

import android.os.Handler;

import app.widget.LoadingDialog;

/**
 * 带进度框的fragment基础类
 */
public class ProgressFragment extends BaseFragment {
    protected Handler handler;
    private LoadingDialog progressDialog;


    public void showProgress(String msg) {
        // A dialog that is already showing is reused. A new dialog is created and shown only when
        // none is visible.
        if (this.progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("");
        } else {
            progressDialog = new LoadingDialog(getActivity());
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (this.progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //      Handler消息队列消除
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

}
