package kd.bos.algo;

import java.util.Map;

/**
 * Stand-in for the host platform: one row of a query, its values by the field paths as written.
 */
public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Long getLong(String field) {
		Object value = values.get(field);
		return value == null ? null : Long.valueOf(value.toString());
	}

	public String getString(String field) {
		Object value = values.get(field);
		return value == null ? null : value.toString();
	}
}
