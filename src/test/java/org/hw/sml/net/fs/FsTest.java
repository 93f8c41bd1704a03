/*
 * Runs the Fs implementations for local files, FTP, SFTP and an HTTP file service against one
 * shared temp root, so every scheme sees the same files. Fs.FsFactory picks the implementation
 * from the URL scheme, and each use is login, path operations, then disConnect. The tests also
 * cover pattern listing under a folder named for today's date and the three cleanup rules of
 * FsDelJob, and they check results against the local files directly.
 */
package org.hw.sml.net.fs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.hw.sml.TestServers;
import org.hw.sml.net.job.FsDelJob;
import org.hw.sml.stubs.FileServiceStub;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File root;
	static FtpServer ftp;
	static int ftpPort;
	static SshServer sftp;
	static FileServiceStub stub;

	@BeforeClass
	public static void servers() throws Exception {
		root = tmp.newFolder("root");
		ftpPort = TestServers.freePort();
		ftp = TestServers.ftp(root, ftpPort);
		sftp = TestServers.sftp(root);
		// The FTP, SFTP and HTTP servers all serve root; port 0 lets the stub take any free port.
		stub = new FileServiceStub(root, 0);
	}

	@AfterClass
	public static void stop() {
		ftp.stop();
		stub.stop();
		try {
			// Failures while stopping SFTP are ignored so the class teardown always finishes.
			sftp.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the URL for a scheme. The http URL ignores path and always points at /fs, and the
	 * SFTP option is added with & when path already carries a query.
	 */
	static String url(String scheme, String path) {
		if (scheme.equals("file"))
			return "file://localhost/" + root.getPath() + path;
		if (scheme.equals("ftp"))
			return "ftp://u:p@127.0.0.1:" + ftpPort + path;
		if (scheme.equals("sftp"))
			return "sftp://u:p@127.0.0.1:" + sftp.getPort() + "/" + path + (path.contains("?") ? "&" : "?") + "StrictHostKeyChecking=no";
		return "http://127.0.0.1:" + stub.getPort() + "/fs?fileType=file";
	}

	private static String text(java.io.InputStream is) throws Exception {
		try {
			return new String(IOUtils.toBytes(is, "utf-8"), "utf-8");
		} finally {
			is.close();
		}
	}

	@Test
	public void everyFsPutsGetsListsRenamesAndDeletes() throws Exception {
		for (String scheme : new String[] { "file", "ftp", "sftp", "http" }) {
			Fs fs = Fs.FsFactory.createFs(url(scheme, "/"));
			// The file scheme works on absolute local paths, FTP and SFTP on paths from the server
			// root, and http on paths relative to the stub's root.
			String base = (scheme.equals("file") ? root.getPath() : scheme.equals("http") ? "" : "/") + "ops-" + scheme;
			fs.login();
			fs.mkdir(base + "/sub/deep");
			assertTrue(scheme, fs.exists(base + "/sub/deep"));
			fs.put(base + "/sub/a.txt", new ByteArrayInputStream("hello".getBytes()));
			assertTrue(scheme, fs.exists(base + "/sub/a.txt"));
			assertFalse(scheme, fs.exists(base + "/sub/none.txt"));
			assertEquals(scheme, "hello", text(fs.get(base + "/sub/a.txt")));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// get is checked both as a returned stream and as a copy into an OutputStream.
			fs.get(base + "/sub/a.txt", os);
			assertEquals(scheme, "hello", os.toString());
			List<F> files = fs.lsf(base + "/sub");
			// Listing order differs between schemes, so entries are sorted by name, which puts
			// a.txt before the deep directory.
			Collections.sort(files, (a, b) -> a.getFilename().compareTo(b.getFilename()));
			assertEquals(scheme, "a.txt", files.get(0).getFilename());
			// Length 5 is the size of hello.
			assertEquals(scheme, 5, files.get(0).getLength());
			assertTrue(scheme, files.get(0).getFilepath().endsWith(base + "/sub/a.txt"));
			assertEquals(scheme, F.FT.dir, files.get(1).getFileType());
			assertTrue(scheme, Arrays.asList(fs.ls(base + "/sub")).contains("deep"));
			String name = "a.txt";
			// rename is not exercised for http; the file keeps its name there.
			if (!scheme.equals("http")) {
				assertTrue(fs.rename(base + "/sub", "a.txt", "b.txt"));
				name = "b.txt";
			}
			// del reports how many files it removed, here 1.
			assertEquals(scheme, 1, fs.del(base + "/sub/" + name));
			assertFalse(scheme, fs.exists(base + "/sub/" + name));
			fs.delDir(base + "/sub/deep");
			assertFalse(scheme, fs.exists(base + "/sub/deep"));
			fs.disConnect();
		}
		Fs http = Fs.FsFactory.createFs(url("http", ""));
		// cmd sends the text to the service and returns its answer, 3 for 1 + 2.
		assertEquals("3", http.cmd("1 + 2"));
		http.put("up/x.txt", new ByteArrayInputStream("v1".getBytes()));
		// Putting over an existing path keeps the old content in a .bak file beside it.
		http.put("up/x.txt", new ByteArrayInputStream("v2".getBytes()));
		assertEquals("v1", new String(Files.readAllBytes(new File(root, "up/x.txt.bak").toPath())));
	}

	@Test
	public void listFindsTheFilesOfTodaysFolder() throws Exception {
		// The folder is named with today's date so the {yyyyMMdd} placeholder resolves to it.
		File today = new File(root, "lst/" + DateTools.getFormatTime(new java.util.Date(), "yyyyMMdd"));
		today.mkdirs();
		Files.write(new File(today, "a.log").toPath(), "x".getBytes());
		Files.write(new File(today, "b.txt").toPath(), "x".getBytes());
		for (String scheme : new String[] { "file", "ftp", "sftp" }) {
			// The path holds a date placeholder and a regular expression for the file name, so
			// only a.log matches and b.txt is skipped.
			Fs fs = Fs.FsFactory.createFs(url(scheme, "/lst/{yyyyMMdd}/.*\\.log?dirStrategy=default"));
			fs.login();
			List<String> found = fs.list();
			fs.disConnect();
			assertEquals(scheme, 1, found.size());
			assertTrue(scheme + found, found.get(0).endsWith(today.getName() + "/a.log"));
		}
	}

	/**
	 * Names containing a dot become one-byte files and the others become directories; the
	 * modification time is set hoursAgo back.
	 */
	private static File file(File dir, String name, int hoursAgo) throws Exception {
		File f = new File(dir, name);
		if (name.contains("."))
			Files.write(f.toPath(), "x".getBytes());
		else
			f.mkdirs();
		FileTime time = FileTime.fromMillis(System.currentTimeMillis() - hoursAgo * 3600000L);
		// setTimes sets the last-modified and last-access times; null leaves the creation time as
		// it is.
		Files.getFileAttributeView(f.toPath(), BasicFileAttributeView.class).setTimes(time, FileTime.fromMillis(System.currentTimeMillis()), null); // read just now
		return f;
	}

	private static void run(String dir, String type, int htime, int leaveLimit, String mname) throws Exception {
		FsDelJob job = new FsDelJob();
		job.setDir(dir);
		job.setType(type);
		job.setHtime(htime);
		job.setLeaveLimit(leaveLimit);
		job.setMname(mname);
		job.execute();
	}

	@Test
	public void fsDelJobAppliesItsThreeRules() throws Exception {
		for (String scheme : new String[] { "file", "sftp" }) {
			File del = new File(root, "del-" + scheme);
			// A date-named directory with a file inside, for the type 3 rule.
			file(file(del, "20200101", 1), "in.txt", 1);
			file(del, "notadate", 1);
			File oldDir = file(del, "olddir", 5);
			File old = file(del, "old.txt", 5);
			file(del, "new.txt", 1);
			File a1 = file(del, "a1.log", 4), a2 = file(del, "a2.log", 3), a3 = file(del, "a3.log", 2);
			String url = url(scheme, scheme.equals("file") ? "/del-file" : "/del-sftp");
			// Type 0 with htime 4 removes old.txt at 5 hours. It keeps a1.log at 4 hours, new.txt
			// at 1 hour and olddir, a directory.
			run(url, "0", 4, -1, null);
			assertFalse(scheme, old.exists());
			assertTrue(scheme, a1.exists() && new File(del, "new.txt").exists() && oldDir.exists());
			// Type 1 keeps only the newest leaveLimit files matching mname, so a3.log (2 hours)
			// stays while a1.log and a2.log go.
			run(url, "1", -1, 1, "a\\d\\.log");
			assertFalse(scheme, a1.exists() || a2.exists());
			assertTrue(scheme, a3.exists());
			// Type 3 with htime 24 removes the 2020-dated directory along with its content, and
			// keeps notadate because its name is not a date.
			run(url, "3", 24, -1, null);
			assertFalse(scheme, new File(del, "20200101").exists());
			assertTrue(scheme, new File(del, "notadate").exists());
		}
	}
}
