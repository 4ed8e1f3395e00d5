/*
 * Keeps one object's values by property name, and checks each read or write against its type's
 * declared properties; an entry collection is created empty on first read, and each new object
 * takes the next id from a counter shared across the JVM.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform: the values of one entity or entry over its type. Reading or
 * writing a property that the type does not declare throws, as the host does.
 */
public class DynamicObject {

	private static final AtomicLong IDS = new AtomicLong(100000L);

	private final IDataEntityType type;

	private final Map<String, Object> values = new HashMap<>(16);

	private Object parent;

	/** A new object of the type, with a fresh Long id. */
	public DynamicObject(IDataEntityType type) {
		this.type = type;
		values.put("id", IDS.incrementAndGet());
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name);
	}

	public Object get(String name) {
		check(name);
		IDataEntityType entryType = type.getProperties().get(name);
		if (entryType != null && !values.containsKey(name)) {
			values.put(name, new DynamicObjectCollection(entryType, this));
		}
		return values.get(name);
	}

	public void set(String name, Object value) {
		check(name);
		values.put(name, value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	private void check(String name) {
		if (!containsProperty(name)) {
			throw new IllegalArgumentException(type.getName() + " has no property " + name);
		}
	}
}
