/*
 * Starts one su or sh process and writes each command, then exit, to its stdin. It then drains the
 * merged output until end of stream, waits for the exit code and logs the output and code
 * together. The stream and the process are closed and destroyed in every case, including failure.
 */
package com.belnetia.util;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Shell 工具：在一个 su（root）或 sh 进程中逐行执行命令。
 */
public class ShellUtils {

    private static final String TAG = "ShellUtils";

    private ShellUtils() {
    }

    /**
     * 执行命令，每条一行，最后 exit 并等待进程结束
     *
     * @return 进程退出码，启动失败时为 -1
     */
    public static int execCmd(String[] commands, boolean isRoot) {
        if (commands == null || commands.length == 0) return -1;
        Process process = null;
        DataOutputStream os = null;
        try {
            // Merging stderr into stdout lets one read loop drain both streams, so neither pipe
            // can fill up and stall the shell.
            process = new ProcessBuilder(isRoot ? "su" : "sh").redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command == null) continue;
                // getBytes uses the platform default charset. A null entry is skipped without
                // affecting the others.
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            os.writeBytes("exit\n");
            os.flush();
            //读完输出，防止输出过多时进程阻塞
            InputStream is = process.getInputStream();
            StringBuilder out = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.append(new String(buffer, 0, len));
            }
            int result = process.waitFor();
            Log.d(TAG, "execCmd result=" + result + " " + out);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            FileUtils.closeIO(os);
            if (process != null) {
                process.destroy();
            }
        }
    }
}
