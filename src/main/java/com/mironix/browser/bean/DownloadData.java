/*
 * Holds one download's URL, total size and bytes completed, plus a status that callers set; the
 * URL and size are fixed at construction, while completed bytes and status can change.
 */
package com.mironix.browser.bean;

/**
 * One row of the download list. Status: 1 downloading, 2 paused, 3 finished; 0 until the first
 * progress message.
 */
public class DownloadData {

    private long fileSize;
    private long complete;
    private String urlstring;
    /**
     * Stays 0 after construction because no constructor sets it, until setStatus is called.
     */
    private int status;

    public DownloadData(long fileSize, long complete, String url) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlstring = url;
    }

    public String getUrlstring() {
        return urlstring;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getComplete() {
        return complete;
    }

    public void setComplete(long complete) {
        this.complete = complete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
