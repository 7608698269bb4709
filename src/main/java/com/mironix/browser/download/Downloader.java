/*
 * Runs one HTTP transfer per instance on a background thread, resuming from the byte count stored
 * in the download table and writing into a file under the download directory. download stores the
 * row and starts the worker, and pause clears the worker reference and saves progress. After every
 * read, the worker checks under the instance lock whether it is still the current worker, so a
 * pause stops it at its next read. Progress is saved and posted whenever more than a second has
 * passed since lastUpdateTime, and the finishing messages follow one last save.
 */
package com.mironix.browser.download;

import android.content.Context;
import android.os.Handler;

import com.mironix.browser.bean.DownloadData;
import com.mironix.browser.util.Log;
import com.mironix.browser.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * One transfer per URL. Sends the handler what 1 (progress) and what 2 (finished), obj the URL.
 */
public class Downloader {

    private String url;
    private String fileName;
    private Context context;
    private Handler handler;
    // The thread doing the transfer; null while paused or done.
    private volatile Thread worker;

    /**
     * Total bytes; 0 or less means unknown, until the response or the end of the transfer fills it
     * in.
     */
    long fileSize;
    /**
     * Bytes written so far, and also the offset the next transfer asks the server to start from.
     */
    long cmpSize;
    // Set by the handler each time it shows progress; progress is sent again a second later.
    long lastUpdateTime;

    public Downloader(String url, long contentLength, String fileName, Context context, Handler handler) {
        this.url = url;
        this.fileSize = contentLength;
        this.fileName = fileName;
        this.context = context;
        this.handler = handler;
        // 已保存过的下载从保存的进度继续
        Dao dao = new Dao(context);
        // url is the table's primary key, so at most one row matches; with no stored row cmpSize
        // stays 0 and the transfer starts from scratch.
        for (DownloadData data : dao.getInfos(url)) {
            cmpSize = data.getComplete();
        }
        dao.closeDb();
    }

    public synchronized void download() {
        // A running worker makes a repeated call a no-op, so a second start request opens no extra
        // connection.
        if (worker != null) {
            return;
        }
        Dao dao = new Dao(context);
        // The insert ignores a URL already stored, so a resumed download keeps its row and its
        // saved progress.
        dao.insert(url, fileSize, cmpSize);
        dao.closeDb();
        worker = new Thread() {
            @Override
            public void run() {
                transfer(this);
            }
        };
        worker.start();
    }

    public synchronized void pause() {
        // Clearing the reference is the pause signal: the worker sees worker != self at its next
        // locked check and returns, leaving the file at the bytes written so far.
        worker = null;
        Dao dao = new Dao(context);
        dao.update(url, fileSize, cmpSize);
        dao.closeDb();
    }

    private void transfer(Thread self) {
        Dao dao = new Dao(context);
        try {
            long start = cmpSize;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A resume asks only for the rest; for example, 150000 saved bytes give the header
            // bytes=150000-.
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            InputStream in = conn.getInputStream();
            // Any answer but 206 is taken as the whole file, so writing restarts at offset 0 and
            // setLength below truncates the earlier partial bytes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                start = 0; // the server sends the whole file
            }
            if (fileSize <= 0 && conn.getContentLength() >= 0) {
                // With an unknown size, a 206 for bytes=150000- carrying 150000 bytes gives a
                // total of 300000.
                fileSize = start + conn.getContentLength();
            }
            new File(Util.DOWNLOAD_PATH).mkdirs();
            RandomAccessFile out = new RandomAccessFile(Util.DOWNLOAD_PATH + fileName, "rw");
            try {
                // pause takes the same lock, so it lands either before the file is touched or
                // after cmpSize matches the truncated file.
                synchronized (this) {
                    if (worker != self) {
                        return; // paused while connecting
                    }
                    out.setLength(start);
                    cmpSize = start;
                }
                out.seek(start);
                byte[] buffer = new byte[8192];
                while (true) {
                    int len = in.read(buffer);
                    // Checking, writing and counting under one lock means pause always saves a
                    // cmpSize equal to the bytes written to the file.
                    synchronized (this) {
                        if (worker != self) {
                            return; // paused
                        }
                        if (len == -1) {
                            break;
                        }
                        out.write(buffer, 0, len);
                        cmpSize += len;
                    }
                    // The handler moving lastUpdateTime forward is what spaces out these saves and
                    // what-1 messages; while it stays put, every read sends one.
                    if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                        dao.update(url, fileSize, cmpSize);
                        handler.obtainMessage(1, url).sendToTarget();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (fileSize <= 0) {
                fileSize = cmpSize; // the server told no size
            }
            // The row is saved with its final figures before either message goes out.
            dao.update(url, fileSize, cmpSize);
            handler.obtainMessage(1, url).sendToTarget();
            handler.obtainMessage(2, url).sendToTarget();
        } catch (IOException e) {
            // A failure is only logged: no message is sent, the row keeps its last saved progress,
            // and the finally block clears worker so download can start again.
            Log.d("download failed: " + url + " " + e);
        } finally {
            dao.closeDb();
            synchronized (this) {
                // A newer worker, started by a pause and resume, must not be cleared by an old one
                // that ends late.
                if (worker == self) {
                    worker = null;
                }
            }
        }
    }

    /**
     * Every stored download; an unfinished one is marked paused (2).
     */
    public static List<DownloadData> getDownloaderInfors(Context context) {
        Dao dao = new Dao(context);
        List<DownloadData> list = dao.getInfos(null);
        dao.closeDb();
        for (DownloadData data : list) {
            // Matching counts leave the status at 0; for example, 150000 of 300000 bytes gives 2.
            if (data.getComplete() != data.getFileSize()) {
                data.setStatus(2);
            }
        }
        return list;
    }
}
