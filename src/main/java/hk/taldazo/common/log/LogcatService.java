/*
 * Runs a started service that copies the device log into a timestamped file under external
 * storage, with all control work on one background HandlerThread. onCreate prepares the directory
 * and posts a start message, and each onStart posts another. ServiceHandler then calls
 * startLogcat, which launches a logcat process only when none is held and schedules a stop 180
 * seconds later. Stopping destroys the held process, lists processes with ps, kills logcat entries
 * owned by this package's user, and then stops the service. The logcatProcess field is the state
 * shared by these start and stop paths.
 */
package hk.taldazo.common.log;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogcatService extends Service {

    private static final String logTag = "LogCatUtil";


	private static final int MSG_STOP = 1;
	/**
	 * 180 * 1000 = 180000 ms, so each capture lasts three minutes from its start.
	 */
	private static final int STOP_DELAY_MS = 180 * 1000;

	private String logDir;
	/**
	 * Produces a 14-digit year-to-second stamp for log file names.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Written in onCreate and read in onStart, so volatile makes the handler visible across
	 * threads.
	 */
	private volatile ServiceHandler controlHandler;

	/**
	 * Non-null while a capture runs; startLogcat treats null as "free to start".
	 */
	private Process logcatProcess = null;

	private Handler stopHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		// Process launches and waitFor calls block, so they run on this thread instead of the main
		// thread.
		HandlerThread controlThread = new HandlerThread("LogcatServiceControl");
		controlThread.start();
		controlHandler = new ServiceHandler(controlThread.getLooper());
		// Shares the control looper, so start and stop messages are handled one at a time in
		// order. Any message it receives stops the capture and the service, whatever its what
		// value.
		stopHandler = new Handler(controlThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				stopLogcat();
				stopSelf();
			}
		};

        // 设置本地log存储目录
		StringBuilder dir = new StringBuilder();
		// The path ends with a separator, so writeLogToFile can append the file name directly.
		dir.append(Environment.getExternalStorageDirectory().getAbsoluteFile()).append(File.separator).append(LogUtil.DIR).append(File.separator).append("log").append(File.separator);

		File f = new File(dir.toString());
		if (!f.exists()) {
			// mkdirs also creates missing parent directories.
			f.mkdirs();
		}
		logDir = dir.toString();


		// 开始启动日志收集程序
		controlHandler.sendEmptyMessage(0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The startId and intent travel with the message, but ServiceHandler ignores them and only
		// calls startLogcat.
		Message msg = controlHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		controlHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops pending messages, including a delayed stop, so the capture is
		// stopped here directly.
		controlHandler.getLooper().quit();
		stopLogcat();
	}

	/**
	 * Returns false when a capture already exists, so repeated starts never launch a second
	 * logcat.
	 */
	public boolean startLogcat() {
		boolean isStart = false;
		if (logcatProcess == null) {
			LogCollectorThread lct = new LogCollectorThread();
			// run() executes on the calling control thread, so clearing, launching and the
			// one-second sleep all finish before the stop timer is set.
			lct.run();
			isStart = true;
			// 延时停止
			if (stopHandler.hasMessages(MSG_STOP)) {
				stopHandler.removeMessages(MSG_STOP);
			}
			// Any earlier pending stop is removed first, so the capture ends 180 s after this
			// start.
			stopHandler.sendEmptyMessageDelayed(MSG_STOP, STOP_DELAY_MS);
		}
		return isStart;
	}

	/**
	 * The held process is destroyed first, and the ps sweep then catches any leftover logcat
	 * processes.
	 */
	public void stopLogcat() {
		// 销毁log收集进程
		destroyLogcatProcess();
		try {
			// 销毁进程
			killLogcatProcesses(parseProcesses(listProcesses()));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// 取消延时停止
		if (stopHandler.hasMessages(MSG_STOP)) {
			stopHandler.removeMessages(MSG_STOP);
		}
	}

	private void destroyLogcatProcess() {
		if (logcatProcess != null) {
			try {
				logcatProcess.destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			logcatProcess = null;
		}
	}

	/**
	 * logcat -c empties the log buffer, so the new file begins with entries written after the
	 * clear.
	 */
	private void clearLogcatCache() {
		List<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-c");
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(
					commandLine.toArray(new String[commandLine
							.size()]));
			// Both output pipes are drained on their own threads so the child cannot block on a
			// full pipe while waitFor waits.
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream());

			StreamGobbler outputGobbler = new StreamGobbler(proc
					.getInputStream());
			errorGobbler.start();
			outputGobbler.start();

			if (proc.waitFor() != 0) {
				LogUtil.e(logTag, " clearLogCache proc.waitFor() != 0");
			}
		} catch (Exception e) {
			LogUtil.e(logTag, "clearLogCache failed", e);
		} finally {
			try {
				proc.destroy();
			} catch (Exception e) {
				LogUtil.e(logTag, "clearLogCache failed", e);
			}
		}
	}

	public void writeLogToFile() {
		// The name is "L" followed by the 14-digit stamp and ".log".
		String fileName = "L" + dateFormat.format(new Date()) + ".log";

		List<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-f");
		commandLine.add(logDir + fileName);
		commandLine.add("-v");
		commandLine.add("time");
		// "-v time" prefixes each line with a timestamp, and "*:V" keeps every tag at verbose
		// level; the process is not waited on and keeps writing until destroyed.
		commandLine.add("*:V");
		try {
			logcatProcess = Runtime.getRuntime().exec(
					commandLine.toArray(new String[commandLine
							.size()]));
		} catch (Exception e) {
			// On failure logcatProcess keeps its previous value, so a null field lets a later
			// start try again.
			LogUtil.e(logTag, "CollectorThread == >" + e.getMessage(), e);
		}
	}

	private List<String> listProcesses() {
		List<String> processes = new ArrayList<String>();
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("ps");
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream());

			// Only stdout lines are collected into processes; stderr is read and discarded.
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), processes);
			errorGobbler.start();
			outputGobbler.start();

			if (proc.waitFor() != 0) {
				LogUtil.e(logTag, "getAllProcess proc.waitFor() != 0");
			}
		} catch (Exception e) {
			LogUtil.e(logTag, "getAllProcess failed", e);
		} finally {
			try {
				proc.destroy();
			} catch (Exception e) {
				LogUtil.e(logTag, "getAllProcess failed", e);
			}
		}
		return processes;
	}

	private List<ProcessInfo> parseProcesses(List<String> processText) {
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		// Index 0 is the ps header row.
		for (int i = 1; i < processText.size(); i++) { // skip title
			String line = processText.get(i);
			// Splitting on single spaces leaves empty tokens where columns are padded, and those
			// tokens are dropped below.
			String[] ps = line.split(" "); //$NON-NLS-1$
			List<String> list = new ArrayList<String>();
			for (String p : ps) {
				if (!"".equals(p)) {
					list.add(p);
				}
			}
			// The user is the first column, the pid the second, the ppid the third and the name
			// the last.
			if (list.size() == 9) { // only lines with all nine ps columns
				ProcessInfo processInfo = new ProcessInfo();
				processInfo.user = list.get(0);
				processInfo.pid = list.get(1);
				processInfo.ppid = list.get(2);
				processInfo.name = list.get(8);
				processes.add(processInfo);
			}
		}
		return processes;
	}

	private void killLogcatProcesses(List<ProcessInfo> processes) {
		// 先销毁log收集进程
		if (logcatProcess != null) {
			try {
				logcatProcess.destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			logcatProcess = null;
		}
		// 销毁进程
		String user = findUserOfProcess(getPackageName(), processes);
		for (ProcessInfo processInfo : processes) {
			if (processInfo.name.toLowerCase().equals("logcat") //$NON-NLS-1$
					// 仅销毁当前用户的进程
					&& processInfo.user.equals(user)) {
				android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
			}
		}
	}

	/**
	 * Returns the user of the first row whose name equals the package name, or null.
	 */
	private String findUserOfProcess(String packageName, List<ProcessInfo> processes) {
		for (ProcessInfo processInfo : processes) {
			if (processInfo.name.equals(packageName)) {
				return processInfo.user;
			}
		}
		return null;
	}

	class MediaUnmountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 监听内存卡的挂在状态
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				LogCollectorThread lct = new LogCollectorThread();
				// start() runs collection on its own thread and bypasses startLogcat, so
				// logcatProcess is replaced without the stop timer being rescheduled.
				lct.start();
			}
		}

	}

	/**
	 * Reads its stream line by line until end of stream, storing the lines when output is set and
	 * discarding them otherwise.
	 */
	class StreamGobbler extends Thread {

		InputStream stream;

		List<String> output;

		StreamGobbler(InputStream stream) {
			this.stream = stream;
		}

		StreamGobbler(InputStream stream, List<String> output) {
			this.stream = stream;
			this.output = output;
		}

		public void run() {
			try {
				InputStreamReader inputstreamreader = new InputStreamReader(
						stream);
				BufferedReader bufferedreader = new BufferedReader(
						inputstreamreader);
				String line = null;
				while ((line = bufferedreader.readLine()) != null) {
					if (output != null) {
						output.add(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds four ps columns as raw strings; pid is parsed only when a process is killed.
	 */
	class ProcessInfo {
		public String user;

		public String pid;

		public String ppid;

		public String name;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("user=").append(this.user);
			sb.append(" pid=").append(this.pid);
			sb.append(" ppid=").append(this.ppid);
			sb.append(" name=").append(this.name);

			return sb.toString();
		}
	}

	private class LogCollectorThread extends Thread {
		public LogCollectorThread() {
			super("LogCollectorThread");
			LogUtil.i(logTag, "LogCollectorThread is create");
		}

		public void run() {
			try {
				// 清理数据
				clearLogcatCache();
				// 收集数据
				writeLogToFile();
				// Pauses the caller for one second after the launch.
				Thread.sleep(1000);
			} catch (Exception ex) {
                ex.printStackTrace();
            }
		}
	}

	/**
	 * Every message triggers startLogcat, whatever its contents.
	 */
	private final class ServiceHandler extends Handler {
		ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			startLogcat();
		}
	}
}
