/*
 * Records the device log to a timestamped file on external storage through a logcat child process,
 * and stops or kills such processes later. start2 clears the log buffer, launches logcat and posts
 * a message so handler stops it three minutes later; the process field holds the running child and
 * blocks a new start2 while set. killStaleLogcat runs ps, parses its rows and kills each logcat
 * process owned by the same user as this app's package.
 */
package hk.taldazo.common.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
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

public class LogCatUtil {

    private static final String TAG = "LogCatUtil";
    private static final int MSG_STOP_LOGCAT = 1;
    private static final int STOP_DELAY_MS = 180000; // 3minutes

    private String logDir;
    private Process process = null;
    /**
     * Fourteen digits from year to second, so log files sort by start time; two starts within one
     * second share a name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public LogCatUtil(Context context) {
        String logPath = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator
                + "taldazo" + File.separator + "log"
                + File.separator;
        File tempFile = new File(logPath);

        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        logDir = logPath;
    }

    /**
     * Does nothing and returns false while a child is held. It calls run, not start, so the caller
     * waits for the buffer clear and a one-second sleep; the pending stop is then replaced so the
     * three-minute timer restarts from now.
     */
    public boolean start2() {

        if (process == null) {
            new LogCollectorThread().run();

            if (handler.hasMessages(MSG_STOP_LOGCAT)) {
                handler.removeMessages(MSG_STOP_LOGCAT);
            }

            handler.sendEmptyMessageDelayed(MSG_STOP_LOGCAT, STOP_DELAY_MS);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Destroys this instance's own child first; any later failure, including a pid that is not a
     * number, is printed and ignored.
     */
    public void killStaleLogcat(Context context) {
        stopLogcat();

        try {
            List<String> pslist = readProcessList();
            List<ProcessInfo> processes = parseProcessList(pslist);
            killLogcatProcesses(context, processes);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private void stopLogcat() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            process = null;
        }
    }

    /**
     * 启动logcat之前执行，清除缓存中的日志
     */
    private void clearLogCache() {
        List<String> commandLine = new ArrayList<String>();
        commandLine.add("logcat");
        commandLine.add("-c");
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(commandLine.toArray(new String[
                    commandLine.size()]));
            // Both pipes are drained on their own threads so the child cannot stall on a full pipe
            // before waitFor returns.
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream());
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream());
            errorGobbler.start();
            outputGobbler.start();
            if (proc.waitFor() != 0) {
                LogUtil.e(TAG, " clearLogCache proc.waitFor() != 0");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "clearLogCache failed", e);
        } finally {
            try {
                proc.destroy();
            } catch (Exception e) {
                LogUtil.e(TAG, "clearLogCache failed", e);
            }
        }

    }


    public void startLogcat() {

        String fileName = "L" + dateFormat.format(new Date()) + ".log";
        // logcat writes the file itself via -f, with timestamps from -v time, and *:V passes every
        // tag at every priority.
        List<String> commandLine = new ArrayList<String>();
        commandLine.add("logcat");
        commandLine.add("-f");
        commandLine.add(this.logDir + fileName);
        commandLine.add("-v");
        commandLine.add("time");
        commandLine.add("*:V");

        try {
            // 将logcat日志保存到文件中
            process = Runtime.getRuntime().exec(commandLine.toArray(new String[
                    commandLine.size()]));
        } catch (Exception e) {
            // On failure process stays null, so start2 may try again.
            LogUtil.e(TAG, "CollectorThread == >" + e.getMessage(), e);
        }

    }

    /**
     * Starts a collector on its own thread when media is unmounted; it neither checks process nor
     * schedules a stop.
     */
    class MediaUnmountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                new LogCollectorThread().start();
            }
        }
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object, which must have one; any message it receives stops logcat.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            stopLogcat();
        }

    };

    /**
     * Simple streamGobbler
     */
    class StreamGobbler extends Thread {
        InputStream stream;

        /**
         * When null, lines are read and dropped just to keep the pipe drained.
         */
        List<String> outputLines;

        StreamGobbler(InputStream stream) {
            this.stream = stream;
        }

        StreamGobbler(InputStream stream, List<String> outputLines) {
            this.stream = stream;
            this.outputLines = outputLines;
        }

        @Override
        public void run() {
            try {
                InputStreamReader streamReader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    if (null != outputLines) {
                        outputLines.add(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取所有的Process
     *
     * @return List<String> PS命令执行结果
     */
    private List<String> readProcessList() {
        List<String> processList = new ArrayList<String>();
        Process shell = null;
        try {
            shell = Runtime.getRuntime().exec("ps");
            StreamGobbler errorGobbler = new StreamGobbler(shell.getErrorStream());
            StreamGobbler outputGobbler = new StreamGobbler(shell.getInputStream(), processList);
            errorGobbler.start();
            outputGobbler.start();
            if (shell.waitFor() != 0) {
                LogUtil.e(TAG, "getAllProcess proc.waitFor() != 0");
            }
            // wait until all output lines have been collected
            outputGobbler.join();
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllProcess failed", e);
        } finally {
            // If exec failed, shell is null; the NullPointerException from destroy is logged here
            // and the empty list is returned.
            try {
                shell.destroy();
            } catch (Exception e) {
                LogUtil.e(TAG, "getAllProcess failed", e);
            }
        }

        return processList;
    }

    /**
     * 解析PS结果到ProcessInfo
     *
     * @param psList PS命令执行结果
     * @return List<ProcessInfo>
     */
    private List<ProcessInfo> parseProcessList(List<String> psList) {
        List<ProcessInfo> processList = new ArrayList<ProcessInfo>();

        for (int i = 1; i < psList.size(); i++) {
            // Skips the header row at index 0. ps pads columns with runs of spaces, so a
            // single-space split yields empty tokens, dropped below: "root   1" gives root, empty,
            // empty, 1.
            String[] props = psList.get(i).split(" ");
            List<String> plist = new ArrayList<String>();
            for (String prop : props) {
                //过滤为空的字符串
                if (!"".equals(prop)) {
                    plist.add(prop);
                }
            }
            // Only rows with exactly nine columns are kept, the ninth being the name; a row whose
            // name contains a space has more columns and is skipped.
            if (plist.size() == 9) {
                ProcessInfo process = new ProcessInfo();
                process.user = plist.get(0);
                process.pid = plist.get(1);
                process.ppid = plist.get(2);
                process.name = plist.get(8);
                processList.add(process);
            }
        }
        return processList;
    }

    /**
     * 结束所有与这个app同用户的logcat进程
     *
     * @param context
     * @param processes
     */
    private void killLogcatProcesses(Context context, List<ProcessInfo> processes) {
        if (null != process) {
            process.destroy();
        }
        // If no row is named exactly as the package, psUser is null, the equals test fails for
        // every row and nothing is killed.
        String psUser = findUserOfProcess(context.getPackageName(), processes);

        for (ProcessInfo pi : processes) {
            // The name match ignores case; a pid that is not a number throws and stops the loop.
            if (pi.name.toLowerCase().equals("logcat") && pi.user.equals(psUser)) {
                android.os.Process.killProcess(Integer.parseInt(pi.pid));
            }
        }

    }

    class ProcessInfo {
        public String user;
        public String pid;
        public String ppid;
        public String name;

        public String toString() {
            return "user=" + user +
                    " pid=" + pid +
                    " ppid=" + ppid +
                    " name=" + name;
        }
    }

    /**
     * The first exact match wins; null when no row matches.
     */
    private String findUserOfProcess(String name, List<ProcessInfo> processes) {
        for (ProcessInfo pi : processes) {
            if (pi.name.equals(name)) {
                return pi.user;
            }
        }

        return null;
    }

    /**
     * Clearing the buffer first makes the new file start with entries logged from now on.
     */
    private class LogCollectorThread extends Thread {

        public LogCollectorThread() {
            super("LogCollectorThread");
            LogUtil.i(TAG, "LogCollectorThread is create");
        }

        @Override
        public void run() {
            try {
                clearLogCache();
                startLogcat();
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
