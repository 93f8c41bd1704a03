/*
 * FTP Fs that forwards most calls to an Ftps helper created in bind, sharing that helper's Urls.
 * login logs in through the helper and adopts its directory strategy. lsf, delDir and getClient
 * reach the underlying commons-net client directly. Because ftps is set only by bind, every other
 * method needs bind to have run first.
 */
package org.hw.sml.net.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.MapUtils;

/**
 * <b>function:</b> ftp文件操作
 */
public class FtpFs extends AFs {
    /**
     * Created in bind; null until then.
     */
    private Ftps ftps;

    public void login() throws Exception {
        ftps.login();
        dirStrategy = ftps.getDirStrategy();
    }

    public void cd(String filepath) throws Exception {
        ftps.cd(filepath);
    }

    public void cd() throws Exception {
        ftps.cd();
    }

    public String[] ls(String filepath) throws Exception {
        // Delegates to AFs.ls, which derives names from lsf.
        return super.ls(filepath);
    }

    public String[] ls() throws Exception {
        return ftps.ls();
    }

    public InputStream get(String filepath) throws Exception {
        return ftps.get(filepath);
    }

    public void get(String filepath, OutputStream os) throws Exception {
        ftps.get(filepath, os);
    }

    public void disConnect() {
        ftps.disConnect();
    }

    public String pwd() throws Exception {
        return ftps.workingDirectory();
    }

    public void bind(String url) {
        this.ftps = Ftps.newFtps(url);
        urls = ftps.getUrls();
    }

    @Override
    public List<String> list() throws Exception {
        // Uses the helper's own listing instead of the AFs pattern filtering.
        return ftps.list();
    }

    public void put(String filepath, InputStream is) throws Exception {
        ftps.put(filepath, is);
    }

	@Override
	public OutputStream put(String filepath) throws Exception {
		return ftps.put(filepath);
	}


	@Override
	public Object getClient() {
		return ftps.getFtpClient();
	}

    @Override
    public int del(String filepath) throws Exception {
        return ftps.del(filepath);
    }

    @Override
    public int delDir(String filepath) throws Exception {
        // Maps the client's boolean result to 1 or 0.
        return ftps.getFtpClient().removeDirectory(filepath) ? 1 : 0;
    }

    @Override
    public int mkdir(String filepath) throws Exception {
        ftps.mkdir(filepath);
        return 1;
    }

    @Override
    public List<F> lsf(String filepath) throws Exception {
        List<F> result = MapUtils.newArrayList();
        // Each commons-net FTPFile becomes an F; perm is filled from the file's group field.
        for (FTPFile ff : ftps.getFtpClient().listFiles(filepath)) {
            F f = new F();
            f.setFilename(ff.getName());
            f.setFileType(ff.isDirectory() ? F.FT.dir : F.FT.file);
            f.setLasttime(ff.getTimestamp().getTime());
            f.setLength(ff.getSize());
            f.setPerm(ff.getGroup());
            f.setFilepath(AFs.buildFilepath(AFs.buildFilepath(this.urls.getUrl().substring(0, this.urls.getUrl().length() - this.urls.getPath().length()), filepath), ff.getName()));
            result.add(f);
        }
        return result;
    }

    @Override
    public boolean rename(String filepath, String oriname, String targetfilename) throws Exception {
        // Always reports true; failures surface only as exceptions from the helper.
        ftps.rename(AFs.buildFilepath(filepath, oriname), AFs.buildFilepath(filepath, targetfilename));
        return true;
    }

    @Override
    public boolean exists(String filep) throws Exception {
        // Splits at the last slash: "a/b/c.txt" checks name "c.txt" in directory "a/b", and a bare
        // name checks in directory "".
        String filepath = "";
        String filename = filep;
        if (filep.contains("/")) {
            filepath = filep.substring(0, filep.lastIndexOf("/"));
            filename = filep.substring(filep.lastIndexOf("/") + 1);
        }
        return ftps.exists(filepath, filename);
    }
}
