/*
 * Static helpers over java.io that close each stream they open in a finally block through closeIO,
 * and report failure as false, null, an empty string or a short byte count instead of throwing.
 * Writers create missing parent folders first, except the resume writer. Both upload writers go
 * through copy, which stops at an exact byte count so that data after the file stays in the
 * stream.
 */
package com.belnetia.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 文件工具：目录、读写、拷贝、删除，以及 8002 端口上传文件的写入（含断点续传）。
 */
public class FileUtils {

    /**
     * Chunk size of every read loop; copy reads less when fewer bytes remain.
     */
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * 目录不存在时创建
     */
    public static boolean createFolder(String path) {
        File file = new File(path);
        // An existing folder returns true without calling mkdirs; a regular file at the path makes
        // both tests fail, so the result is false.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean isExists(File file) {
        return file != null && file.exists();
    }

    public static String readFileToString(File file) {
        return readFileToString(file, null);
    }

    /**
     * 读取文件文本，charset 为空时用默认编码；读不到时返回 null
     */
    public static String readFileToString(File file, String charset) {
        if (!isExists(file)) return null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] bytes = readAll(is);
            // null and "" both mean the platform default; an unknown charset name throws
            // UnsupportedEncodingException, which is an IOException, so the result is null.
            return TextUtils.isEmpty(charset) ? new String(bytes) : new String(bytes, charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeIO(is);
        }
    }

    /**
     * 文本写入文件（覆盖原内容）
     */
    public static boolean writeTxtToFile(String text, String path) {
        File file = new File(path);
        // A bare name such as "a.txt" has no parent and is written relative to the working
        // directory; if the folder cannot be made, opening the stream fails and false is returned.
        if (file.getParentFile() != null) {
            createFolder(file.getParent());
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(file, false);
            os.write(text.getBytes());
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeIO(os);
        }
    }

    /**
     * 拷贝文件，成功返回 true
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        // Missing sources and directories both fail here, before dest or its folder is touched.
        if (!src.isFile()) return false;
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            createFolder(dest.getParent());
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest, false);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeIO(is, os);
        }
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * 删除文件，文件本就不存在也算成功
     */
    public static boolean deleteFile(File file) {
        // && binds before ||: true when the file is absent, or when it is a file and delete
        // succeeds; an existing directory or null gives false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    /**
     * 删除目录及其中全部内容
     */
    public static boolean deleteFolder(File dir) {
        if (dir == null) return false;
        if (!dir.exists()) return true;
        // listFiles is null for a plain file or a read error; the loop is then skipped, and
        // dir.delete removes a plain file directly.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        // Child failures are ignored above but show here, since a non-empty folder cannot be
        // deleted.
        return dir.delete();
    }

    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 字节数转成可读的大小文本，如 "1.50MB"
     */
    public static String getFileSize(long size) {
        // Binary steps of 1024: 512 gives "512B", 1536 gives "1.50KB" and 1572864 gives "1.50MB".
        // Locale.US keeps the dot as decimal separator, and negatives fall into the byte branch.
        if (size < 1024) {
            return String.format(Locale.US, "%dB", size);
        } else if (size < 1048576) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1073741824) {
            return String.format(Locale.US, "%.2fMB", size / 1048576.0);
        } else {
            return String.format(Locale.US, "%.2fGB", size / 1073741824.0);
        }
    }

    /**
     * 外部存储剩余可用字节数
     */
    public static long getAvailableSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * 读取 assets 中的文本文件，读不到时返回 ""
     */
    public static String getJson(String fileName) {
        InputStream is = null;
        try {
            is = Utils.getApp().getAssets().open(fileName);
            // Always UTF-8, unlike readFileToString, which defaults to the platform charset.
            return new String(readAll(is), Charset.forName("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeIO(is);
        }
    }

    /**
     * 从输入流写入 n 个字节到文件（覆盖原文件），流提前结束或出错时写入的少于 n
     *
     * @return 写入的字节数
     */
    public static long writeFileFromIS(String filePath, InputStream is, long n) {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            createFolder(file.getParent());
        }
        OutputStream os = null;
        long written = 0;
        try {
            // Truncates any old file: if n is 100 and the stream ends after 60, the result is 60
            // and the file holds those 60 bytes.
            os = new FileOutputStream(file, false);
            written = copy(is, os, n);
        } catch (IOException e) {
            // Only opening the file can land here, because copy catches its own read and write
            // errors.
            e.printStackTrace();
        } finally {
            closeIO(os);
        }
        return written;
    }

    /**
     * 断点续传：文件已有 have 个字节，从输入流接着写入，直到总共 total 个字节
     *
     * @return 写完后文件的长度
     */
    public static long writeFileFromIs(String filePath, long have, long total, InputStream is) {
        File file = new File(filePath);
        OutputStream os = null;
        try {
            // Append mode keeps the bytes already on disk. The caller must make sure the file
            // holds have bytes, since only total - have more are written; with have 40 and total
            // 100, up to 60 bytes go on.
            os = new FileOutputStream(file, true);
            copy(is, os, total - have);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeIO(os);
        }
        // The real length on disk, so the caller sees true progress even after a short read or an
        // error; a missing file gives 0.
        return file.length();
    }

    /**
     * 从 is 拷贝至多 n 个字节到 os，不多读流中后面的数据；出错时返回已写入的字节数
     */
    private static long copy(InputStream is, OutputStream os, long n) {
        byte[] buffer = new byte[BUFFER_SIZE];
        long written = 0;
        try {
            // Stops at n so bytes that follow in the stream stay unread for the caller; n of 0 or
            // less writes nothing.
            while (written < n) {
                // The cast is safe because min caps it at 8192: n of 10000 reads up to 8192, then
                // up to 1808.
                int len = is.read(buffer, 0, (int) Math.min(buffer.length, n - written));
                if (len == -1) break;
                os.write(buffer, 0, len);
                written += len;
            }
            os.flush();
        } catch (IOException e) {
            // Errors are swallowed; written counts only bytes whose write returned.
            e.printStackTrace();
        }
        return written;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
