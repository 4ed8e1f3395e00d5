package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/**
 * Stand-in for the host platform's app parameters: the parameters saved for an app id and org.
 */
public class SystemParamServiceHelper {

	private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>(16);

	private SystemParamServiceHelper() {
	}

	/** Feeds the stand-in: the parameters of the app and org of appParam. */
	public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
		PARAMS.put(key(appParam), new HashMap<>(params));
	}

	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		return new HashMap<>(PARAMS.getOrDefault(key(appParam), new HashMap<>(0)));
	}

	private static String key(AppParam appParam) {
		return appParam.getAppId() + "|" + appParam.getOrgId();
	}
}
