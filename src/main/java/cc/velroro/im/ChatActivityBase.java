package cc.velroro.im;

import android.app.Activity;

/**
 * 聊天界面基类
 */
public class ChatActivityBase extends Activity
{

}
