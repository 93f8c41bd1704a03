/*
 * SFTP Fs built on JSch: bind only parses the URL, and login opens a password-authenticated SSH
 * session, then an sftp channel. Every transport method goes through that channel, so all calls
 * except bind need login first, and disConnect closes both. Listing, existence checks and mkdir
 * are built on ChannelSftp.ls. F records carry URL-style full paths.
 */
package org.hw.sml.net.fs;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.Ftps;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * <b>function:</b> sftp文件操作
 */
public class SftpFs extends AFs {
    /**
     * Opened in login and closed in disConnect; package-visible, unlike the channel.
     */
    Session session;
    private ChannelSftp sftpClient;

    public void login() throws Exception {
        if (urls.getParams().containsKey("dirStrategy")) {
            // Same strategy lookup as FileFs; an unknown name leaves dirStrategy null.
            dirStrategy = Ftps.dirStrategys.get(MapUtils.getString(urls.getParams(), "dirStrategy", "default"));
        }
        JSch jsch = new JSch();
        // A known_hosts file under the user's home .ssh directory is loaded when present, so host
        // keys can be checked against it.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }
        session = jsch.getSession(urls.getUsername(), urls.getHost(), urls.getPort());
        session.setPassword(urls.getPassword());
        // StrictHostKeyChecking is set only when the URL names it; otherwise JSch's default
        // applies.
        if (urls.getParams().containsKey("StrictHostKeyChecking")) {
            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", MapUtils.getString(urls.getParams(), "StrictHostKeyChecking", "yes"));
            session.setConfig(sshConfig);
        }
        // The session must be connected before a channel can be opened, and the channel is
        // connected before it is kept.
        session.connect();
        Channel channel = session.openChannel("sftp");
        channel.connect();
        sftpClient = (ChannelSftp) channel;
    }

    public void cd() throws Exception {
        // Without a prefix path, the working directory stays where it is.
        if (SmlTools.isNotEmpty(urls.getPrePath())) {
            cd(urls.getPrePath());
        }
    }

    public void cd(String path) throws Exception {
        sftpClient.cd(path);
    }

    public String[] ls() throws Exception {
        // Falls back to the channel's working directory when the URL has no prefix path.
        String filepath = SmlTools.isNotEmpty(urls.getPrePath()) ? urls.getPrePath() : pwd();
        return ls(filepath);
    }

    public InputStream get(String filepath) throws Exception {
        return sftpClient.get(filepath);
    }

    public void get(String filepath, OutputStream os) throws Exception {
        sftpClient.get(filepath, os);
    }

    public void disConnect() {
        // Null checks let disConnect run even when login never completed.
        if (sftpClient != null) {
            sftpClient.quit();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public void bind(String url) {
        this.urls = Urls.newUrls(url);
    }

    public String pwd() throws Exception {
        return sftpClient.pwd();
    }

    public void put(String filepath, InputStream is) throws Exception {
        // Relative paths get "./" so they resolve from the channel's working directory; "a.txt"
        // becomes "./a.txt", while absolute and dot paths are kept. The input stream is closed
        // after a successful put.
        if (!filepath.startsWith("/") && !filepath.startsWith(".")) {
            filepath = "./" + filepath;
        }
        sftpClient.put(is, filepath);
        IOUtils.safeClose(is);
    }

	@Override
    public OutputStream put(String filepath) throws Exception {
        // The caller must close the returned stream.
        return sftpClient.put(filepath);
    }

    @Override
    public Object getClient() {
        return sftpClient;
    }

    @Override
    public int del(String filepath) throws Exception {
        // Returns 1 on success; a failure throws instead of returning 0.
        sftpClient.rm(filepath);
        return 1;
    }

    @Override
    public int delDir(String filepath) throws Exception {
        sftpClient.rmdir(filepath);
        return 1;
    }

    @Override
    public int mkdir(String filepath) throws Exception {
        String dirPreStr = "";
        // Paths of one character, such as "/", and paths that already exist are skipped and return
        // 0.
        if (filepath.length() > 1 && !exists(filepath)) {
            try {
                // A single mkdir needs the parent to exist; on failure, the path is created one
                // level at a time.
                sftpClient.mkdir(filepath);
                LoggerHelper.getLogger().debug(this.getClass(), new StringBuilder("sftp-mkdir[").append(filepath).append("] success").toString());
                return 1;
            } catch (Exception ex) {
                // 直接创建失败时逐级创建父目录
                for (String dir : filepath.split("/")) {
                    // Builds cumulative prefixes: "/a/b" splits into "", "a" and "b", giving "/",
                    // "/a/" and "/a/b/". The bare root is skipped, and each missing level is
                    // created, with per-level errors logged without stopping.
                    dirPreStr = dirPreStr + dir + "/";
                    if (!dirPreStr.equals("/") && !exists(dirPreStr)) {
                        try {
                            sftpClient.mkdir(dirPreStr);
                            LoggerHelper.getLogger().debug(this.getClass(), "sftp-mkdir[" + dirPreStr + "] success");
                        } catch (Exception e) {
                            LoggerHelper.getLogger().error(this.getClass(), new StringBuilder("sftp-mkdir[").append(dirPreStr).append("]-").append(e.getMessage()).toString());
                        }
                    }
                }
                // Returns 0 on this branch even when every level was created.
                return 0;
            }
        }
        return 0;
    }

    @Override
    public List<F> lsf(String filepath) throws Exception {
        List<F> result = MapUtils.newArrayList();
        // An empty path lists the working directory.
        if (SmlTools.isEmpty(filepath)) {
            filepath = "./";
        }
        Vector<ChannelSftp.LsEntry> fs = sftpClient.ls(filepath);
        for (ChannelSftp.LsEntry ff : fs) {
            F f = new F();
            // Skips the "." and ".." entries that SFTP listings include.
            if (!ff.getFilename().equals(".") && !ff.getFilename().equals("..")) {
                f.setFilename(ff.getFilename());
                f.setFileType(ff.getAttrs().isDir() ? F.FT.dir : F.FT.file);
                // getMTime is in seconds; it is widened to long before multiplying, to get
                // milliseconds without int overflow.
                f.setLasttime(new Date(((long) ff.getAttrs().getMTime()) * 1000));
                f.setLength(ff.getAttrs().getSize());
                // Same URL-prefix construction as in FtpFs.
                f.setFilepath(AFs.buildFilepath(AFs.buildFilepath(this.urls.getUrl().substring(0, this.urls.getUrl().length() - this.urls.getPath().length()), filepath), ff.getFilename()));
                f.setPerm(ff.getAttrs().getPermissionsString());
                result.add(f);
            }
        }
        return result;
    }

    public boolean rename(final String filepath, final String oriname, final String targetfilename) throws SftpException {
        sftpClient.rename(AFs.buildFilepath(filepath, oriname), AFs.buildFilepath(filepath, targetfilename));
        return true;
    }

    public boolean exists(String filep) throws Exception {
        // A trailing slash is dropped so the last segment is the name; "/a/b/" checks "b" within
        // "/a".
        filep = filep.endsWith("/") ? filep.substring(0, filep.length() - 1) : filep;
        String filepath = "";
        String name = filep;
        if (filep.contains("/")) {
            filepath = filep.substring(0, filep.lastIndexOf("/"));
            name = filep.substring(filep.lastIndexOf("/") + 1);
        }
        final String filename = name;
        final List<Boolean> result = MapUtils.newArrayList();
        try {
            // The selector stops at the first matching name, so result holds at most one entry.
            sftpClient.ls(filepath, new ChannelSftp.LsEntrySelector() {

                @Override
                public int select(ChannelSftp.LsEntry entry) {
                    if (entry.getFilename().equals(filename)) {
                        result.add(true);
                        return ChannelSftp.LsEntrySelector.BREAK;
                    }
                    return CONTINUE;
                }
            });
        } catch (Exception e) {
            // Any listing error, such as a missing parent directory, counts as not existing.
            return false;
        }
        if (result.size() == 1) {
            return true;
        } else {
            return false;
        }

    }
}
