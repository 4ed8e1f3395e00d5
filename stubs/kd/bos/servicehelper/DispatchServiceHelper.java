/*
 * Looks up a registered service by name and reflectively calls a public method matching the method
 * name and argument count, rethrowing unchecked exceptions unwrapped.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's dispatch to other modules' services: calls the method on the
 * stand-in service registered under the service name, in this JVM.
 */
public class DispatchServiceHelper {

	private static final Map<String, Object> SERVICES = new HashMap<>(4);

	static {
		SERVICES.put("BOMSearchService", new BOMSearchService());
		SERVICES.put("StartCostAccountService", new StartCostAccountService());
	}

	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... args) {
		Object service = SERVICES.get(serviceName);
		if (service == null) {
			throw new IllegalArgumentException("no service " + serviceName);
		}
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
	}
}
