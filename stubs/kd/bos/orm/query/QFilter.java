package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: a condition "=" or "in" on a property path. The path is dotted
 * through references and entry collections (treeentryentity.id, material.masterid); a referenced
 * object compares by its id and numbers compare by value, also with a text that holds a number.
 */
public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** Whether the object meets this condition; an entry collection on the path needs one entry that does. */
	public boolean test(DynamicObject obj) {
		return matches(obj, property.split("\\."), 0);
	}

	private boolean matches(Object current, String[] path, int index) {
		if (index == path.length) {
			return compare(current);
		}
		if (!(current instanceof DynamicObject)) {
			return false;
		}
		Object next = ((DynamicObject) current).get(path[index]);
		if (next instanceof DynamicObjectCollection) {
			for (DynamicObject entry : (DynamicObjectCollection) next) {
				if (matches(entry, path, index + 1)) {
					return true;
				}
			}
			return false;
		}
		return matches(next, path, index + 1);
	}

	private boolean compare(Object actual) {
		if ("=".equals(cp)) {
			return same(actual, value);
		}
		if ("in".equals(cp)) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			for (Object candidate : values) {
				if (same(actual, candidate)) {
					return true;
				}
			}
			return false;
		}
		throw new IllegalArgumentException("unsupported compare type " + cp);
	}

	private static boolean same(Object a, Object b) {
		a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
		b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
		if ((a instanceof Number || b instanceof Number) && NumberUtils.isParsable(String.valueOf(a))
				&& NumberUtils.isParsable(String.valueOf(b))) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return Objects.equals(a, b);
	}
}
