/*
 * A common contract for file operations over ftp, sftp, local files and HTTP, with a factory that
 * picks the implementation from the URL prefix. Callers get a bound instance from the factory,
 * call login before any transport call, and call disConnect when done. Listing methods return
 * plain names, full paths or F records.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.hw.sml.net.Ftps;
import org.hw.sml.tools.Urls;

/**
 * <b>function:</b> 文件近似简单操作，包括ftp/sftp/file/http等操作
 */
public interface Fs {

    /**
     * FS文类型
     */
    public enum FsType {
        ftp, sftp, file, http, https
    }

    /**
     * 获得Fs接口对象
     */
    public static class FsFactory {
        public static Fs createFs(String url) {
            Fs fs = null;
            // Any URL starting with "http", including https, goes to HttpFs; any other prefix is
            // rejected.
            if (url.startsWith("ftp://")) {
                fs = new FtpFs();
            } else if (url.startsWith("sftp://")) {
                fs = new SftpFs();
            } else if (url.startsWith("file://")) {
                fs = new FileFs();
            } else if (url.startsWith("http")) {
                fs = new HttpFs();
            } else {
                throw new IllegalArgumentException("url [" + url + "] not support");
            }
            // The factory binds but never logs in, so callers must call login before transport
            // operations.
            fs.bind(url);
            return fs;

        }
    }

    String pwd() throws Exception;

    FsType fsType();

    void bind(String url);

    void login() throws Exception;

    boolean exists(String filepath) throws Exception;

    void cd(String filepath) throws Exception;

    void cd() throws Exception;

    String[] ls(String filepath) throws Exception;

    String[] ls() throws Exception;

    List<F> lsf() throws Exception;

    List<F> lsf(String filepath) throws Exception;

    /**
     * Full paths filtered by the URL's last segment in AFs; FtpFs overrides this with its helper's
     * listing.
     */
    List<String> list() throws Exception;

    List<String> list(String[] filepaths) throws Exception;

    InputStream get(String filepath) throws Exception;

    void get(String filepath, OutputStream os) throws Exception;

    void put(String filepath, InputStream is) throws Exception;

    OutputStream put(String filepath) throws Exception;

    int del(String filepath) throws Exception;

    int delDir(String filepath) throws Exception;

    int mkdir(String filepath) throws Exception;

    boolean rename(String filepath, String oriname, String targetfilename) throws Exception;

    String cmd(String execute) throws Exception;

    Object getClient();

    void disConnect();

    Urls getUrls();

    Ftps.DirStrategy getDirStrategy();
}
