/*
 * Computes the quantity fields of component list rows and fixes up rows after they are built.
 * getStandQty and getDemandQty work from the row's own quantity type, fraction, scrap rate and
 * fixed scrap rather than from the BOM entry passed in, so those row fields must be set first.
 * Demand also needs the standard quantity already stored in standqty. updateRepPid links
 * substitute rows to their main row, and getPromaterResult reads the operation allocations of the
 * order entry's process route.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产组件清单分录的用量、单位、仓库和替代关系
 */
public class MPDMMftGenStocksUtils {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

	private MPDMMftGenStocksUtils() {

	}

	/**
	 * 基本用量 = (用量类型为固定用量B时为1, 否则为工单数量) × 分子用量 ÷ 分母用量
	 */
	public static BigDecimal getStandQty(DynamicObject bomEntry, DynamicObject orderEntry, DynamicObject stockEntry) {
		// Example: quantity type A, order quantity 10 and fraction 2/1 give 10 × 2 ÷ 1 = 20 at
		// scale 10; type B would give 1 × 2 ÷ 1 = 2. A null quantity, numerator or denominator
		// throws, and so does a zero denominator.
		BigDecimal qty = "B".equals(stockEntry.getString("qtytype")) ? BigDecimal.ONE : orderEntry.getBigDecimal("qty");
		return qty.multiply(stockEntry.getBigDecimal("qtynumerator")).divide(stockEntry.getBigDecimal("qtydenominator"),
				10, RoundingMode.HALF_UP);
	}

	/**
	 * 需求量: 基本用量, 考虑损耗时按损耗计算公式加上损耗 (B: 基本用量 × (1 + 损耗率%) + 固定损耗; A: 基本用量 ÷ (1 -
	 * 损耗率%) + 固定损耗)
	 */
	public static BigDecimal getDemandQty(DynamicObject bomEntry, boolean isconsiderloss, DynamicObject stockEntry,
			String wastagerateformula) {
		BigDecimal standQty = stockEntry.getBigDecimal("standqty");
		if (!isconsiderloss) {
			return standQty;
		}
		// The scrap rate is a percent, so 5 becomes 0.05; a null scrap rate or fixed scrap counts
		// as zero.
		BigDecimal rate = nullToZero(stockEntry.getBigDecimal("scraprate")).divide(HUNDRED, 10, RoundingMode.HALF_UP);
		BigDecimal fixScrap = nullToZero(stockEntry.getBigDecimal("fixscrap"));
		// Example with standard quantity 20, rate 5 and no fixed scrap: formula B gives 20 × 1.05
		// = 21 and formula A gives 20 ÷ 0.95 = 21.0526315789. Any other formula, null included,
		// returns 20. Under formula A a rate of 100 divides by zero and throws.
		if ("B".equals(wastagerateformula)) {
			return standQty.multiply(BigDecimal.ONE.add(rate)).add(fixScrap);
		} else if ("A".equals(wastagerateformula)) {
			return standQty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP).add(fixScrap);
		}
		return standQty;
	}

	private static BigDecimal nullToZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * 可发数量: nothing is issued yet, so the upper issue limit
	 */
	public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
		return stockEntry.getBigDecimal("extraratioqty");
	}

	/**
	 * 未发数量: nothing is issued yet, so the demand
	 */
	public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
		return stockEntry.getBigDecimal("demandqty");
	}

	/**
	 * 分录单位: BOM分录的单位, 为空时取物料的基本单位
	 */
	public static DynamicObject getEntryUnit(DynamicObject bomEntry, DynamicObject materialmftInfo) {
		// The BOM entry's unit takes precedence; the fallback reads the base unit through the
		// production info's masterid, so production info without a master throws.
		DynamicObject entryUnit = bomEntry.getDynamicObject("entryunit");
		if (entryUnit == null) {
			entryUnit = materialmftInfo.getDynamicObject("masterid").getDynamicObject("baseunit");
		}
		return entryUnit;
	}

	/**
	 * 仓库、库位为空时取分录物料生产信息上的仓库、库位
	 */
	public static void setStockEntryWarehouse(DynamicObject org, DynamicObject stockEntry, DynamicObject orderEntry) {
		DynamicObject materialmftInfo = stockEntry.getDynamicObject("materialid");
		// Rows without a material are left alone. Each field is filled only while it is null, so
		// values set earlier are kept.
		if (materialmftInfo == null) {
			return;
		}
		if (stockEntry.get("warehouseid") == null) {
			stockEntry.set("warehouseid", materialmftInfo.get("warehouse"));
		}
		if (stockEntry.get("location") == null) {
			stockEntry.set("location", materialmftInfo.get("location"));
		}
	}

	/**
	 * 替代分录(pid为1)的pid取其替代方案中主料分录的ID, 主料分录为0
	 */
	public static void updateRepPid(List<DynamicObject> saveBomStocks) {
		for (DynamicObject saveBomStock : saveBomStocks) {
			List<DynamicObject> repEntrys = new ArrayList<>(16);
			Map<Long, Object> mainEntryIdMap = new HashMap<>(16);
			for (DynamicObject stockEntry : saveBomStock.getDynamicObjectCollection("stockentry")) {
				// Rows with pid 1 form the substitute groups. The first pass records each plan's
				// main row id, so the second pass finds it whatever order the rows are in.
				if (stockEntry.getLong("pid") == 1L) {
					repEntrys.add(stockEntry);
					if (stockEntry.getBoolean("ismainreplace")) {
						// If one plan has two main rows, the later one wins.
						mainEntryIdMap.put(MpdmDyObjUtils.getDyObjId(stockEntry.get("replaceplan")), stockEntry.getPkValue());
					}
				}
			}
			for (DynamicObject stockEntry : repEntrys) {
				// Main rows get 0, and other rows get their plan's main row id, or 0 if the plan
				// has none. Example: plan 7 with main row 101 and substitute row 102 ends with
				// pids 0 and 101.
				Object pid = stockEntry.getBoolean("ismainreplace") ? 0L
						: mainEntryIdMap.getOrDefault(MpdmDyObjUtils.getDyObjId(stockEntry.get("replaceplan")), 0L);
				stockEntry.set("pid", pid);
			}
		}
	}

	/**
	 * 工序物料分配: the allocation entries of the order entry's process route for the BOM, each with
	 * the process plan id under orderEntryId_processseq_oprno (0 when no plan row matches)
	 */
	public static List<Promater> getPromaterResult(DynamicObject orderEntry, String bomId,
			Map<String, Long> workPlanIDMap) {
		List<Promater> resultList = new ArrayList<>(16);
		DynamicObject processroute = orderEntry.getDynamicObject("processroute");
		// With no process route the method returns an empty list, not null.
		if (processroute == null) {
			return resultList;
		}
		DynamicObject route = BusinessDataServiceHelper.loadSingleFromCache(processroute.getPkValue(), "pdm_route");
		for (DynamicObject materialEntry : route.getDynamicObjectCollection("materialentry")) {
			// Rows are matched by comparing ids as strings, so bomId must be the decimal text of
			// the BOM id.
			if (!String.valueOf(MpdmDyObjUtils.getDyObjId(materialEntry.get("bom"))).equals(bomId)) {
				continue;
			}
			Promater promater = new Promater();
			promater.setBomEntry(materialEntry.getDynamicObject("bomentry"));
			promater.setOprno(materialEntry.get("oprno"));
			promater.setProcessseq(materialEntry.get("processseq"));
			promater.setMachiningtype(materialEntry.get("machiningtype"));
			promater.setWorkprocedure(materialEntry.get("operation"));
			promater.setWorkcenter(materialEntry.get("workcenter"));
			promater.setOutsupply(materialEntry.get("supplier"));
			promater.setOperationdesc(materialEntry.get("operationdesc"));
			promater.setPromaterEntryid((Long) materialEntry.getPkValue());
			// Key example: order entry 5, sequence 1 and operation 10 give 5_1_10.
			promater.setWorkplanid(workPlanIDMap.getOrDefault(orderEntry.getPkValue() + "_"
					+ materialEntry.getString("processseq") + "_" + materialEntry.getString("oprno"), 0L));
			resultList.add(promater);
		}
		return resultList;
	}
}
