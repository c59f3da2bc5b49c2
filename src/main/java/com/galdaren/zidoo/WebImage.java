/*
 * Plain bean for one downloadable image: the URL to fetch and the file name to save it under.
 */
package com.galdaren.zidoo;

/**
 * 一张网络屏保图片：下载地址和保存的文件名
 */
public class WebImage {

    private String url;
    private String fileName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
