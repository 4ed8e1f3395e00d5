package kd.bos.dataentity.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host platform: the type of an entity or of an entry collection. Types are read
 * once from metadata.properties, where an entity is declared as entity=field,... and an entry
 * collection as entity.entry=field,...
 */
public class IDataEntityType {

	private static final Map<String, IDataEntityType> TYPES = load();

	private final String name;

	/** Declared property names; an entry collection maps to its entry type, a plain field to null. */
	private final Map<String, IDataEntityType> properties = new HashMap<>(16);

	private IDataEntityType(String name) {
		this.name = name;
	}

	public static IDataEntityType of(String name) {
		IDataEntityType type = TYPES.get(name);
		if (type == null) {
			throw new IllegalArgumentException("unknown entity " + name);
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public Map<String, IDataEntityType> getProperties() {
		return properties;
	}

	private static Map<String, IDataEntityType> load() {
		Properties schema = new Properties();
		try (InputStream in = IDataEntityType.class.getResourceAsStream("/metadata.properties")) {
			if (in == null) {
				throw new IOException("metadata.properties is not on the classpath");
			}
			schema.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("metadata.properties cannot be read", e);
		}
		Map<String, IDataEntityType> types = new HashMap<>(64);
		for (String typeName : schema.stringPropertyNames()) {
			IDataEntityType type = types.computeIfAbsent(typeName, IDataEntityType::new);
			for (String field : schema.getProperty(typeName).split(",")) {
				type.properties.putIfAbsent(field.trim(), null);
			}
		}
		for (IDataEntityType type : types.values()) {
			int dot = type.name.indexOf('.');
			if (dot > 0) {
				types.get(type.name.substring(0, dot)).properties.put(type.name.substring(dot + 1), type);
			}
		}
		return types;
	}
}
