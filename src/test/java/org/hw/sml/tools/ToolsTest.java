package org.hw.sml.tools;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.junit.Test;

public class ToolsTest {

	@Test
	public void urlsSplitEveryPart() {
		Urls u = Urls.newUrls("httpJob://job1:0 0/5 * * * ?@localhost:8080/a/b/c.txt?url=http://h:1/x?y=1&k=v");
		assertEquals("httpJob", u.getSchema());
		assertEquals("job1", u.getUsername());
		assertEquals("0 0/5 * * * ?", u.getPassword());
		assertEquals("localhost", u.getHost());
		assertEquals(8080, u.getPort());
		assertEquals("a/b/c.txt", u.getPath());
		assertEquals("a/b", u.getPrePath());
		assertEquals("c.txt", u.getLastPath());
		assertEquals("http://h:1/x?y=1", u.get("url", null));
		assertEquals("v", u.getParams().get("k"));
		assertEquals("httpJob://job1:0 0/5 * * * ?@localhost:8080/a/b/c.txt", u.getUrl());
		assertEquals("../up/a.pdf", Urls.newUrls("file://localhost/../up/a.pdf").getPath());
		assertEquals("/tmp", Urls.newUrls("file://localhost//tmp/x").getPrePath());
		assertEquals(22, Urls.newUrls("sftp://u:p@h/x").getPort());
		assertEquals(21, Urls.newUrls("ftp://h").getPort());
		assertEquals("", Urls.newUrls("ftp://h").getPath());
	}

	@Test
	public void datesParseAndTruncate() {
		Date d = DateTools.parse("2024-03-14 10:37:25");
		assertEquals(d, DateTools.parse("20240314103725"));
		assertEquals(DateTools.parse("2024-03-14"), DateTools.parse("20240314"));
		assertNull(DateTools.parse("2024-13-01"));
		assertNull(DateTools.parse("abc"));
		assertEquals(DateTools.parse("2024-03-01"), DateTools.trunc(d, Calendar.MONTH));
		assertEquals(DateTools.parse("2024-03-11"), DateTools.trunc(DateTools.parse("2024-03-17 23:00:00"), Calendar.DAY_OF_WEEK));
		assertEquals(DateTools.parse("2024-03-14 10:37:00"), DateTools.trunc(d, Calendar.MINUTE));
		assertEquals(DateTools.parse("2024-03-14 10:37:00"), DateTools.trunc(d, 1000));
		assertEquals(32, DateTools.uuid().length());
	}

	public static class Bean {
		private int size;
		private Date time;
		private boolean flag;
		private String name;

		public void setSize(int size) {
			this.size = size;
		}
	}

	@Test
	public void mapsAndBeans() throws Exception {
		Map<String, String> bean = MapUtils.transMapFromStr("class=a.B; p-url=redis://h:1/0?x=1;init-method=start");
		assertEquals(Arrays.asList("class", "p-url", "init-method"), Arrays.asList(bean.keySet().toArray()));
		assertEquals("redis://h:1/0?x=1", bean.get("p-url"));
		Map<String, Object> ci = MapUtils.newLinkedCaseInsensitiveMap();
		ci.put("Name", 1);
		ci.put("NAME", 2);
		assertEquals(2, ci.get("name"));
		assertEquals("[Name]", ci.keySet().toString());
		assertEquals(7, MapUtils.getInt(Maps.newMapObject("n", "7"), "n", 0));
		assertEquals("b", MapUtils.getsString(Maps.newMap("b", "b"), "a", "b"));
		Bean b = ClassUtil.mapToBean(Maps.newMapObject("SIZE", "12", "time", "2024-01-02", "flag", "true", "name", 5), Bean.class);
		assertEquals(12, b.size);
		assertEquals(DateTools.parse("2024-01-02"), b.time);
		assertTrue(b.flag);
		assertEquals("5", b.name);
		assertEquals(Arrays.asList(1, 2), ClassUtil.convertValueToRequiredType(new int[] { 1, 2 }, List.class));
		assertEquals(3L, ClassUtil.convertValueToRequiredType("3", ClassUtil.toClass("long")));
		List<Map<String, Object>> rows = MapUtils.newArrayList();
		rows.add(Maps.newMapObject("t", 3));
		rows.add(Maps.newMapObject("t", 1));
		MapUtils.sort(rows, "t");
		assertEquals(1, rows.get(0).get("t"));
	}

	@Test
	public void textHelpers() {
		assertEquals("b c", RegexUtils.subString("a(b c)d", "(", ")"));
		assertArrayEquals(new String[] { "12", "x" }, RegexUtils.matchSubString("(\\d+)-(\\w)", "a 12-x"));
		assertArrayEquals(new String[] { "12" }, RegexUtils.matchSubString("\\d+", "a12"));
		assertEquals(0, RegexUtils.matchSubString("\\d+", "a").length);
		assertEquals(Arrays.asList("1", "22"), RegexUtils.matchGroup("\\d+", "1a22"));
		assertEquals("aBc", new Strings("ABc").toLowerCaseFirst());
		assertTrue(SmlTools.isEmpty(" ") && SmlTools.isEmpty(new int[0]) && SmlTools.isNotEmpty(Arrays.asList(1)));
		assertEquals("中文", Https.Base64.decodeString(Https.Base64.encode("中文")));
		assertEquals("0AFF", IOUtils.parseByte2HexStr(new byte[] { 10, -1 }));
	}
}
