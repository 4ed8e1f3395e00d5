package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform: the entries of one entry collection of an object.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final IDataEntityType entryType;

	private final transient Object parent;

	public DynamicObjectCollection(IDataEntityType entryType, Object parent) {
		this.entryType = entryType;
		this.parent = parent;
	}

	/** A new entry of the entry type, with the owner as its parent and a fresh Long id. */
	public DynamicObject addNew() {
		DynamicObject entry = new DynamicObject(entryType);
		entry.setParent(parent);
		add(entry);
		return entry;
	}
}
