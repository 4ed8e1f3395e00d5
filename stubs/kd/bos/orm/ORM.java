package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's ORM: queries the in-memory store.
 */
public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** Copies of the matching objects; the field list and order are not applied. */
	public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection result = new DynamicObjectCollection(IDataEntityType.of(entityName), null);
		result.addAll(DataStore.query(entityName, filters));
		return result;
	}
}
