/*
 * Local-disk Fs: paths go straight to java.io.File and the file streams, so cd does nothing and
 * relative paths resolve against the process working directory that pwd reports. bind parses the
 * URL, and login only picks a named directory strategy. Listing builds F records from File
 * metadata for AFs to turn into names or filter.
 */
package org.hw.sml.net.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.hw.sml.net.Ftps;
import org.hw.sml.tools.Files;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * <b>function:</b> 本地文件系统操作
 */
public class FileFs extends AFs {

    public void bind(String url) {
        urls = Urls.newUrls(url);
    }

    public void login() throws Exception {
        if (urls.getParams().containsKey("dirStrategy")) {
            // A strategy name absent from Ftps.dirStrategys leaves dirStrategy null, so list()
            // falls back to the literal prefix.
            dirStrategy = Ftps.dirStrategys.get(MapUtils.getString(urls.getParams(), "dirStrategy", "default"));
        }
    }

    public void cd(String filepath) throws Exception {

    }

    public void cd() throws Exception {

    }


    public String[] ls() throws Exception {
        // Names under the URL prefix path; File.list returns null when that path is not a readable
        // directory.
        return new File(urls.getPrePath()).list();
    }

    public InputStream get(String filepath) throws Exception {
        return new FileInputStream(filepath);
    }

    public void get(String filepath, OutputStream os) throws Exception {
        // Only the input stream is closed here; the caller keeps ownership of os.
        try (InputStream is = get(filepath)) {
            IOUtils.copy(os, is);
        }
    }

    public void disConnect() {
    }

    public String pwd() throws Exception {
        return new File(".").getAbsolutePath();
    }

    public void put(String filepath, InputStream is) throws Exception {
        // Creates or truncates the target; the supplied input stream is closed in finally even
        // when the copy fails.
        try (OutputStream os = new FileOutputStream(filepath)) {
            IOUtils.copy(os, is);
        } finally {
            IOUtils.safeClose(is);
        }
    }

	@Override
	public OutputStream put(String filepath) throws Exception {
		// The caller must close the returned stream.
		return new FileOutputStream(filepath);
	}


	@Override
	public Object getClient() {
		return null;
	}

    public int del(String filepath) throws Exception {
        File file = new File(filepath);
        // Returns 1 when the path existed and deletion was attempted, and 0 when it was absent;
        // delDir reuses this for directories.
        if (file.exists()) {
            IOUtils.safeDeleteFile(file);
            return 1;
        }
        return 0;
    }

    @Override
    public int delDir(String filepath) throws Exception {
        return del(filepath);
    }

    public int mkdir(String filepath) throws Exception {
        // mkdirs also creates missing parents; its boolean result is not consulted, so the return
        // is always 1.
        new File(filepath).mkdirs();
        return 1;
    }

    public List<F> lsf(String filepath) throws Exception {
        List<F> fs = MapUtils.newArrayList();
        File file = new File(filepath);
        // A missing path or a plain file gives an empty list rather than an error.
        if (file.isDirectory()) {
            for (File fl : file.listFiles()) {
                F f = new F();
                f.setFilename(fl.getName());
                f.setFileType(fl.isDirectory() ? F.FT.dir : F.FT.file);
                f.setLasttime(new Date(fl.lastModified()));
                // For a directory, length holds its entry count, or 0 when listing it fails; for a
                // file, its byte size.
                f.setLength(fl.isDirectory() ? (fl.list() == null ? 0 : fl.list().length) : fl.length());
                f.setPerm(Files.getPermission(fl));
                f.setFilepath(fl.getAbsolutePath());
                fs.add(f);
            }
            return fs;
        } else {
            return fs;
        }
    }

    @Override
    public boolean rename(String filepath, String oriname, String targetfilename) {
        File file = new File(AFs.buildFilepath(filepath, oriname));
        if (file.exists()) {
            // Both names are joined to the same directory, so this renames in place; false when
            // the source is missing or renameTo refuses.
            return file.renameTo(new File(AFs.buildFilepath(filepath, targetfilename)));
        }
        return false;
    }

    @Override
    public boolean exists(String filepath) throws Exception {
        return new File(filepath).exists();
    }

}
