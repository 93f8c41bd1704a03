/*
 * Sends the same Item through the three ArrayJsonMapper implementations. Each one serializes the
 * Item, reads it back, and parses a two-element array of it. Every mapper must write the Date as
 * "yyyy-MM-dd HH:mm:ss" text and read that text back to an equal Date. The factory's default
 * mapper is expected to be the FastJson one.
 */
package org.hw.sml.support.json;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.json.fastjson.FastJsonMapper;
import org.hw.sml.support.json.gson.GsonFastJsonMapper;
import org.hw.sml.support.json.jackson.JackSonFastJsonMapper;
import org.hw.sml.tools.DateTools;
import org.junit.Test;

public class JsonMapperTest {
	public static class Item {
		private String name;
		private int size;
		private Date time;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}
	}

	@Test
	public void everyMapperGoesThereAndBack() {
		Date time = DateTools.parse("2024-03-14 10:37:25");
		for (ArrayJsonMapper mapper : new ArrayJsonMapper[] { new FastJsonMapper(), new JackSonFastJsonMapper(), new GsonFastJsonMapper() }) {
			Item item = new Item();
			item.setName("a");
			item.setSize(3);
			item.setTime(time);
			String json = mapper.toJson(item);
			// The mapper class leads the failure message, so a failing assertion shows which
			// implementation broke.
			assertTrue(mapper.getClass() + json, json.contains("\"2024-03-14 10:37:25\""));
			Item back = mapper.toObj(json, Item.class);
			assertEquals("a", back.getName());
			assertEquals(time, back.getTime());
			// The array is built by hand from two copies of the single-object JSON.
			List<Item> items = mapper.toArray("[" + json + "," + json + "]", Item.class);
			assertEquals(2, items.size());
			assertEquals(3, items.get(1).getSize());
		}
		assertTrue(JsonMapperFactory.createJsonMapper() instanceof FastJsonMapper);
	}
}
