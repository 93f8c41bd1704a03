package org.hw.sml.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.support.el.JsEl;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;

/**
 * SQL of an id is the resource sml/&lt;id&gt;.sql: #{name} binds a parameter, ${name} and
 * ${name:default} put in an identifier, &lt;if test="..."&gt;...&lt;/if&gt; keeps its body when the
 * test holds
 */
public class DelegatedSqlMarkupAbstractTemplate {
	private static final Pattern IF = Pattern.compile("<if\\s+test=\"([^\"]*)\"\\s*>(.*?)</if>", Pattern.DOTALL);
	private static final Pattern TEXT = Pattern.compile("\\$\\{(\\w+)(?::([^}]*))?\\}");
	private static final Pattern PARAM = Pattern.compile("#\\{(\\w+)\\}");
	private static final Pattern IDENTIFIER = Pattern.compile("[\\w.]+");
	private JdbcTemplate jdbcTemplate;

	public List<Map<String, Object>> query(String id, Map<String, ?> params) {
		List<Object> values = MapUtils.newArrayList();
		String sql = build(id, params, values);
		return jdbcTemplate.queryForList(sql, values.toArray());
	}

	public int update(String id, Map<String, ?> params) {
		List<Object> values = MapUtils.newArrayList();
		String sql = build(id, params, values);
		return jdbcTemplate.update(sql, values.toArray());
	}

	@SuppressWarnings("unchecked")
	private String build(String id, Map<String, ?> params, List<Object> values) {
		String sql = load(id);
		Matcher m = IF.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			boolean keep;
			try {
				keep = new JsEl().parser(m.group(1), (Map<String, Object>) params);
			} catch (Exception e) {
				throw new RuntimeException("sql [" + id + "] test [" + m.group(1) + "] error [" + e.getMessage() + "]", e);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(keep ? m.group(2) : ""));
		}
		m.appendTail(sb);
		m = TEXT.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			Object value = params.get(m.group(1));
			String text = value == null || value.toString().length() == 0 ? m.group(2) : value.toString();
			if (text == null || !IDENTIFIER.matcher(text).matches())
				throw new IllegalArgumentException("sql [" + id + "] ${" + m.group(1) + "} is not an identifier: " + text);
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		m = PARAM.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			values.add(params.get(m.group(1)));
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString().trim();
	}

	private String load(String id) {
		InputStream is = getClass().getClassLoader().getResourceAsStream("sml/" + id + ".sql");
		if (is == null)
			throw new IllegalArgumentException("sql [" + id + "] not found");
		try {
			return new String(IOUtils.toBytes(is, "utf-8"), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.safeClose(is);
		}
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
