package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cost accounting module's service that tells each org's earliest cost start
 * date.
 */
public class StartCostAccountService {

	private static final Map<Long, Date> BEGIN_DATES = new ConcurrentHashMap<>(16);

	/** Feeds the stand-in: the earliest cost start date of an org. */
	public static void setEarliestBeginDate(Long orgId, Date date) {
		BEGIN_DATES.put(orgId, date);
	}

	/** A map {orgId, earliestBeginDate} for each org given that has a date. */
	public List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
		List<Map<String, Object>> result = new ArrayList<>(orgIds.size());
		for (Long orgId : orgIds) {
			Date date = BEGIN_DATES.get(orgId);
			if (date != null) {
				Map<String, Object> info = new HashMap<>(4);
				info.put("orgId", orgId);
				info.put("earliestBeginDate", date);
				result.add(info);
			}
		}
		return result;
	}
}
