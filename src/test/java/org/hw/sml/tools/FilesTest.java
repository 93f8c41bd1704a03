/*
 * Checks the Files helpers inside a TemporaryFolder. Zipping a folder and unzipping it must keep
 * nested files and empty directories. Unzipping refuses an entry that would escape the target. The
 * last lines of a file can be read with an optional filter. The helpers also return Unix-style
 * permission strings and file suffixes.
 */
package org.hw.sml.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File file, String text) throws Exception {
		// Parent folders are created first, so nested paths such as sub/b.txt can be written.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void zipsAFolderAndUnzipsItAgain() throws Exception {
		File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "aaa");
		write(new File(src, "sub/b.txt"), "bbb");
		new File(src, "empty").mkdirs();
		String zip = new File(tmp.getRoot(), "x.zip").getPath();
		// Entries keep the zipped folder's own name as their root, so they start with "src/".
		Files.zipFile(zip, new File[] { src });
		File out = tmp.newFolder("out");
		List<String> names = Files.unzipFile(zip, out.getPath());
		assertTrue(names.contains("src/sub/b.txt"));
		assertEquals("bbb", new String(java.nio.file.Files.readAllBytes(Paths.get(out.getPath(), "src/sub/b.txt"))));
		assertTrue(new File(out, "src/empty").isDirectory());
		assertEquals(2, Files.listFiles(out.getPath()).size());
		assertEquals(5, Files.listFiles(out.getPath(), true).size());
	}

	@Test(expected = java.io.IOException.class)
	public void refusesAnEntryLeavingTheTarget() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// An entry name starting with "../" would land outside the target folder, and unzipFile is
		// expected to throw IOException for it.
		zos.putNextEntry(new ZipEntry("../evil.txt"));
		zos.write(1);
		zos.closeEntry();
		zos.close();
		Files.unzipFile(zip.getPath(), tmp.newFolder("t").getPath());
	}

	@Test
	public void readsTheLastLines() throws Exception {
		File f = write(new File(tmp.getRoot(), "log.txt"), "l1 ok\nl2 err\nl3 ok\nl4 err\n");
		// Asking for 2 lines gives "l3 ok" and "l4 err"; the final newline adds no empty line. The
		// filter "err" keeps only matching lines among the last five: l2 and l4. An empty filter
		// keeps everything, and asking for 10 lines returns the whole 4-line file.
		assertEquals("l3 ok\nl4 err", Files.readLastNLineString(f, StandardCharsets.UTF_8, 2, -1, null));
		assertEquals("l2 err\nl4 err", Files.readLastNLineString(f, StandardCharsets.UTF_8, 5, -1, "err"));
		assertEquals("l1 ok\nl2 err\nl3 ok\nl4 err", Files.readLastNLineString(f, StandardCharsets.UTF_8, 10, -1, ""));
	}

	@Test
	public void showsPermissionsAndSuffix() throws Exception {
		File dir = tmp.newFolder("p");
		File f = write(new File(dir, "a.tar.gz"), "x");
		f.setExecutable(false);
		assertEquals("drwx------", Files.getPermission(dir));
		assertEquals("-rw-------", Files.getPermission(f));
		// The suffix is the part after the last dot, so "gz" rather than "tar.gz". A name without
		// a dot is returned unchanged.
		assertEquals("gz", Files.getFileSuffix("a.tar.gz"));
		assertEquals("noext", Files.getFileSuffix("noext"));
	}
}
