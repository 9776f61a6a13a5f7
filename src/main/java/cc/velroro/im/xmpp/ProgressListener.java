package cc.velroro.im.xmpp;

/**
 * 进度更改侦听
 */
public interface ProgressListener {
	/**
	 * 进度更改时回调
	 * 
	 * @param sender
	 *            事件来源
	 * @param progress
	 *            当前进度
	 * @param dataAll
	 *            总量
	 */
	public void onProgress(Object sender, long progress, long dataAll);
}
