/*
 * Drives the fs endpoints of a started SmlServer over HTTP. A multipart file is uploaded, exported
 * as an attachment and shown inline, then deleted while the stored file is watched. This runs
 * against a local directory, an SFTP server and the filehash option. Each test starts the server
 * from sml.properties with some keys overridden, and the After hook stops both the server and the
 * bean container, so only one server holds the port at a time. A last test runs CronScheduler jobs
 * against the same running server.
 */
package org.hw.sml.manager.support.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.hw.sml.TestDb;
import org.hw.sml.TestServers;
import org.hw.sml.core.DelegatedSqlMarkupTest;
import org.hw.sml.manager.support.job.CronScheduler;
import org.hw.sml.server.SmlServer;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SystemHelper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * fs/upload, export, show and delete through the started server with the shipped settings
 */
public class FileServerTest {
	/**
	 * Fixed to the address and context the started server serves; every request is built from it.
	 */
	static final String BASE = "http://127.0.0.1:18080/sml/fs/";
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	SmlServer server;

	@BeforeClass
	public static void schema() throws Exception {
		// Loads the commonfile schema once, before any server starts.
		DelegatedSqlMarkupTest.schema(TestDb.pg());
	}

	private void start(String... settings) throws Exception {
		Properties p = new Properties();
		InputStream is = getClass().getClassLoader().getResourceAsStream("sml.properties");
		p.load(is);
		is.close();
		// settings are read as key, value pairs that override the loaded file; an odd count runs
		// past the array.
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		server = SmlServer.start(p, true);
	}

	@After
	public void stop() {
		server.stop();
		// BeanHelper is stopped as well so the next start builds its beans afresh.
		BeanHelper.stop();
	}

	/** a multipart upload as a browser sends it */
	static HttpURLConnection upload(String dir, String filename, byte[] content) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE + "upload?dir=" + dir).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream os = conn.getOutputStream();
		// The opType field carries a quote. The file name is prefixed with a Windows path the way
		// some browsers send it, and id expects the server to report only the last segment.
		os.write(("--XyZ\r\nContent-Disposition: form-data; name=\"opType\"\r\n\r\no'clock\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\"
				+ filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
		os.write(content);
		// Closing boundary; the final -- ends the multipart body.
		os.write("\r\n--XyZ--\r\n".getBytes());
		os.close();
		return conn;
	}

	/**
	 * Uploads a file, parses the JSON reply, checks that the reported filename has lost any path
	 * prefix, and returns the generated id.
	 */
	static String id(String dir, String filename, byte[] content) throws Exception {
		HttpURLConnection conn = upload(dir, filename, content);
		Map<?, ?> result = JsonMapperFactory.createJsonMapper().toObj(new String(IOUtils.toBytes(conn.getInputStream(), "utf-8"), "utf-8"), Map.class);
		assertEquals(filename, result.get("filename"));
		return (String) result.get("id");
	}

	static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(BASE + path).openConnection();
	}

	private void roundTrip(File stored) throws Exception {
		byte[] pdf = "%PDF-1.4 报告".getBytes("utf-8");
		String id = id("reports/q1", "报告.pdf", pdf);
		HttpURLConnection export = get("export?id=" + id);
		assertEquals(200, export.getResponseCode());
		// filename* carries the UTF-8 bytes of the name percent-encoded, so the non-ASCII name
		// reaches the client intact.
		assertEquals("attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", export.getHeaderField("Content-Disposition"));
		assertEquals(pdf.length, export.getContentLength());
		assertArrayEquals(pdf, IOUtils.toBytes(export.getInputStream(), "utf-8"));
		HttpURLConnection show = get("show?id=" + id);
		// show takes its content type from the .pdf extension and marks the part inline rather
		// than as an attachment.
		assertEquals("application/pdf", show.getContentType());
		assertTrue(show.getHeaderField("Content-Disposition").startsWith("inline"));
		// Exactly one stored .pdf exists after the upload and none after the delete, so delete
		// removes the stored bytes as well as the record.
		assertEquals(1, Files.walk(stored.toPath()).filter(f -> f.toString().endsWith(".pdf")).count());
		assertTrue(new String(IOUtils.toBytes(get("delete?id=" + id).getInputStream(), "utf-8")).contains("\"data\":true"));
		assertEquals(0, Files.walk(stored.toPath()).filter(f -> f.toString().endsWith(".pdf")).count());
		assertEquals(404, get("export?id=" + id).getResponseCode());
		// A dir that climbs out with .. is refused with status 500, and the message arrives on the
		// error stream.
		HttpURLConnection bad = upload("a/../../etc", "x.txt", new byte[1]);
		assertEquals(500, bad.getResponseCode());
		assertTrue(new String(IOUtils.toBytes(bad.getErrorStream(), "utf-8")).contains("is invalid"));
	}

	@Test
	public void storesOnFileByDefault() throws Exception {
		File stored = tmp.newFolder("files");
		// The trailing slash here and its absence in the filehash test check that both dir forms
		// work.
		start("upms.commonfile.dir", "file://localhost/" + stored.getPath() + "/");
		roundTrip(stored);
	}

	@Test
	public void storesOnSftpWhenTheDirSaysSo() throws Exception {
		File root = tmp.newFolder("sftp");
		SshServer sftp = TestServers.sftp(root);
		try {
			// upms.commonfile.params supplies the query part of the SFTP URL, so host key checking
			// is turned off for the test server.
			start("upms.commonfile.dir", "sftp://u:p@127.0.0.1:" + sftp.getPort() + "/files/", "upms.commonfile.params", "?StrictHostKeyChecking=no");
			roundTrip(root);
			// Waits up to 5 seconds (50 tries of 100 ms) for the server's SFTP sessions to close
			// after the round trip.
			for (int i = 0; i < 50 && !sftp.getActiveSessions().isEmpty(); i++)
				Thread.sleep(100);
			assertTrue(sftp.getActiveSessions().isEmpty());
		} finally {
			sftp.stop();
		}
	}

	@Test
	public void equalUploadsKeepOneStoredCopyWithFilehash() throws Exception {
		File stored = tmp.newFolder("hashed");
		start("upms.commonfile.dir", "file://localhost/" + stored.getPath(), "upms.commonfile.filehash", "true");
		// With filehash on, two uploads with equal content get different ids but leave one stored
		// file in the dir.
		String a = id("default", "a.txt", "same".getBytes()), b = id("default", "b.txt", "same".getBytes());
		assertNotEquals(a, b);
		assertEquals(1, new File(stored, "default").list().length);
		get("delete?id=" + a).getInputStream().close();
		assertEquals("same", new String(IOUtils.toBytes(get("export?id=" + b).getInputStream(), "utf-8")));
	}

	@Test
	public void cronSchedulerRunsItsJobs() throws Exception {
		// Starts with the shipped settings so the httpJob ping has a server to reach.
		start();
		File del = tmp.newFolder("cron");
		File old = new File(del, "old.txt");
		Files.write(old.toPath(), "x".getBytes());
		// Backdated 3 hours so the cleanup with htime=1 treats the file as old.
		Files.setLastModifiedTime(old.toPath(), FileTime.fromMillis(System.currentTimeMillis() - 3 * 3600000L));
		// The access counter is read first so the ping job's request can be detected as an
		// increase.
		int before = MapUtils.getInt(SystemHelper.status(), "webAccessCount");
		CronScheduler cs = new CronScheduler();
		// A spec is a cron expression followed, after @, by a job and its parameters; this one
		// fires every second.
		cs.scheduler("job://x:* * * * * ?@fileDelJob/clean?type=0&htime=1&dir=file://localhost/" + del.getPath());
		cs.scheduler("job://x:* * * * * ?@httpJob/ping?url=http://127.0.0.1:18080/sml/v1/server/queryAll");
		// This cron fires only at midnight on 1 January, so it is registered but does not run
		// here.
		cs.scheduler("job://x:0 0 0 1 1 ?@httpJob/never?url=http://127.0.0.1:18080/sml/v1/server/queryAll");
		// Neither an unparsable spec nor an unknown job class is registered, which leaves three
		// jobs.
		cs.scheduler("not a url");
		cs.scheduler("job://x:* * * * * ?@no.such.Job/bad");
		cs.init();
		assertEquals(3, cs.getSjobsView().size());
		// task is called directly, and the one-second wait gives the every-second jobs time to
		// take effect.
		cs.task();
		Thread.sleep(1000);
		assertFalse(old.exists());
		assertTrue(MapUtils.getInt(SystemHelper.status(), "webAccessCount") > before);
		cs.destroy();
	}
}
