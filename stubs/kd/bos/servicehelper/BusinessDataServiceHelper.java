package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's data service: loads from the in-memory store. The field lists
 * are not applied; whole objects come back.
 */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	/** A new, unsaved object of the entity with a fresh Long id. */
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(IDataEntityType.of(entityName));
	}

	public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
		return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
		List<DynamicObject> found = DataStore.query(entityName, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(entityName, "", new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String fields) {
		return loadSingle(pk, entityName);
	}
}
