package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

public class MPDMListUtils {

	private MPDMListUtils() {
	}

	/**
	 * Splits the list into consecutive sublists of at most size elements.
	 */
	public static <T> List<List<T>> getSubList(int size, List<T> list) {
		List<List<T>> subLists = new ArrayList<>(list.size() / size + 1);
		for (int i = 0; i < list.size(); i += size) {
			subLists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return subLists;
	}
}
