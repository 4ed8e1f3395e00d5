package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: the saved objects of each entity, in this JVM. It
 * keeps and gives out copies, with entry collections copied deeply and referenced objects kept as
 * references, so a change that was not saved is not seen by the next load.
 */
public final class DataStore {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>(32);

	private DataStore() {
	}

	public static synchronized void save(DynamicObject obj) {
		TABLES.computeIfAbsent(obj.getDataEntityType().getName(), name -> new LinkedHashMap<>(16))
				.put(obj.getPkValue(), copy(obj));
	}

	/** Copies of the saved objects of the entity that meet all filters, in the order saved. */
	public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
		IDataEntityType.of(entityName);
		List<DynamicObject> result = new ArrayList<>(16);
		for (DynamicObject obj : TABLES.getOrDefault(entityName, new HashMap<>(0)).values()) {
			boolean match = true;
			for (int i = 0; filters != null && i < filters.length && match; i++) {
				match = filters[i].test(obj);
			}
			if (match) {
				result.add(copy(obj));
			}
		}
		return result;
	}

	private static DynamicObject copy(DynamicObject source) {
		DynamicObject target = new DynamicObject(source.getDataEntityType());
		copyValues(source, target);
		return target;
	}

	private static void copyValues(DynamicObject source, DynamicObject target) {
		for (String name : source.getDataEntityType().getProperties().keySet()) {
			Object value = source.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection entries = target.getDynamicObjectCollection(name);
				for (DynamicObject entry : (DynamicObjectCollection) value) {
					copyValues(entry, entries.addNew());
				}
			} else {
				target.set(name, value);
			}
		}
	}
}
