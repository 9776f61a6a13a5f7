/*
 * Activity base that adds one reusable loading dialog and a handler whose pending work is dropped
 * when the activity is destroyed.
 */
package com.zebra.android.ui.base;

import android.os.Handler;

import app.widget.LoadingDialog;

public abstract class DialogActivityBase extends ActivityBase {

    private LoadingDialog loadingDialog;
    protected Handler handler;
    
    public void showLoading(String message) {
        try{
			// A dialog that is already showing is reused, so at most one dialog is shown; a new
			// one is made only when none is showing.
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.setMessage("");
			}else{
				loadingDialog = new LoadingDialog(this);
				loadingDialog.setMessage(message);
				loadingDialog.show();
			}
        }catch(Throwable e){
			e.printStackTrace();
        }
    }

    public void hideLoading() {
    	 if(loadingDialog != null){
 			try{
 			 if(loadingDialog.isShowing()){ 
 				 loadingDialog.dismiss();
 				}
 			}catch(Throwable e){
 				e.printStackTrace();
 			}
 		    	
 		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清空Handler
        if (handler != null) {
            // A null token removes every pending callback and message, so none of them runs after
            // destroy; subclasses assign handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
