package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service over the in-memory store.
 */
public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
	}

	/**
	 * One row for each entry of the entry collection that the field paths name (one row per object
	 * when they name none), holding each path's value; a path that ends on an object gives its id.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters,
			String orderBy) {
		String[] paths = fields.split(",");
		List<Row> rows = new ArrayList<>(16);
		for (DynamicObject obj : DataStore.query(entityName, filters)) {
			String entryName = null;
			for (String path : paths) {
				String head = path.split("\\.")[0];
				if (obj.getDataEntityType().getProperties().get(head) != null) {
					entryName = head;
				}
			}
			if (entryName == null) {
				rows.add(row(paths, obj, null, null));
			} else {
				for (DynamicObject entry : obj.getDynamicObjectCollection(entryName)) {
					rows.add(row(paths, obj, entryName, entry));
				}
			}
		}
		return new DataSet(rows);
	}

	private static Row row(String[] paths, DynamicObject obj, String entryName, DynamicObject entry) {
		Map<String, Object> values = new HashMap<>(16);
		for (String path : paths) {
			String[] names = path.split("\\.");
			Object value = obj;
			int start = 0;
			if (names[0].equals(entryName)) {
				value = entry;
				start = 1;
			}
			for (int i = start; i < names.length && value instanceof DynamicObject; i++) {
				value = ((DynamicObject) value).get(names[i]);
			}
			values.put(path, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return new Row(values);
	}
}
