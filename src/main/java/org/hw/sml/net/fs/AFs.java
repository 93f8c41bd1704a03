/*
 * Shared base for the Fs implementations. Subclasses supply lsf(path), bind and the transport
 * calls, and this class derives name listings, joined paths and pattern-filtered listings from
 * them. Subclasses set urls in bind and may set dirStrategy in login. So list() and lsf() need
 * bind to have run first, and directory expansion only happens after login.
 */
package org.hw.sml.net.fs;

import java.util.List;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * <b>function:</b> 静态的操作方法和公共操作方法
 */
public abstract class AFs implements Fs {

    /**
     * Null unless a subclass's login sets it; when null, list() searches only the literal prefix
     * path.
     */
    protected Ftps.DirStrategy dirStrategy;

    protected Urls urls;

    /**
     * 获得当前文件连接URL
     */
    public Urls getUrls() {
        return urls;
    }

    /**
     * Names only, taken from lsf(filepath), so ordering and the result for a missing directory
     * follow the subclass.
     */
    public String[] ls(String filepath) throws Exception {
        List<String> result = MapUtils.newArrayList();
        for (F f : lsf(filepath)) {
            result.add(f.getFilename());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Joins each directory with its entry names, adding a slash only when missing; "/data" and
     * "/data/" with "a.txt" both give "/data/a.txt".
     */
    public List<String> list(String[] filepaths) throws Exception {
        List<String> result = MapUtils.newArrayList();
        for (String filepath : filepaths) {
            for (String fn : ls(filepath)) {
                result.add(filepath + (filepath.endsWith("/") ? "" : "/") + fn);
            }
        }
        return result;
    }

    public List<F> lsf() throws Exception {
        return lsf(urls.getPrePath());
    }

	@Override
	public String cmd(String execute) throws Exception {
		return null;
	}

	/**
	 * Keeps files under the URL's prefix path whose name matches the last path segment as a
	 * regular expression; a prefix holding both { and } is expanded by dirStrategy into several
	 * directories. Example: prefix "/logs" and last path "app.*\.log" keep "/logs/app1.log" but
	 * drop "/logs/x.txt".
	 */
	@Override
    public List<String> list() throws Exception {
        List<String> result = MapUtils.newArrayList();
        String[] filepaths = new String[]{urls.getPrePath()};
        if (dirStrategy != null && urls.getPrePath() != null && urls.getPrePath().contains("{") && urls.getPrePath().contains("}")) {
            filepaths = dirStrategy.getDir(urls.getPrePath(), urls.getParams());
        }
        List<String> temps = list(filepaths);
        for (String temp : temps) {
            // The name is the text after the final slash; list(String[]) always inserts one before
            // each entry name.
            String filename = temp.substring(temp.lastIndexOf("/") + 1);
            if (filename.matches(urls.getLastPath())) {
                result.add(temp);
            }
        }
        return result;
    }

    @Override
    public Ftps.DirStrategy getDirStrategy() {
        return dirStrategy;
    }

    @Override
    public FsType fsType() {
        // The schema must equal an FsType constant exactly, such as "sftp", or valueOf throws
        // IllegalArgumentException.
        return FsType.valueOf(urls.getSchema());
    }

    /**
     * 构建filepath
     */
    public static String buildFilepath(String filedir, String name) {
        // An empty name yields the directory itself, so callers may pass a blank name.
        if (SmlTools.isEmpty(name)) {
            return filedir;
        }
        return filedir + (filedir.endsWith("/") ? "" : "/") + name;
    }
}
