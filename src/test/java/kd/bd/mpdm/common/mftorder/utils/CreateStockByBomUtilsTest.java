/*
 * Exercises CreateStockByBomUtils, which turns manufacturing or outsourcing order stock bills into
 * component stock entries expanded from their BOMs. Most tests build materials, a BOM, an order
 * entry and a transaction type. They then run expandBomStocks with an OrderBaseData built from the
 * same stock list, and check the quantities, dates, warehouses, parent links and error text that
 * the OrderBaseData records. Other tests call the key and filter builders, the expansion-row
 * converter, the parent-link setters and the smaller public helpers directly. Expansion results
 * can be cached, so a later expansion of the same BOM, quantity and date may not see edits made to
 * the BOM in between.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class CreateStockByBomUtilsTest {

	/**
	 * Production org that every material, BOM and order in a test belongs to; as an instance field
	 * it is initialised for each test instance, which JUnit 5 creates per test method by default.
	 */
	private final DynamicObject org = org("Plant");

	/**
	 * Compares with compareTo so scale is ignored, e.g. "20" matches 20.00; the actual value must
	 * be a BigDecimal or the cast fails.
	 */
	private static void assertQty(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}

	/**
	 * Expands all given stocks in one call sharing a single OrderBaseData built from the same
	 * list, but returns only the first stock's generated entries.
	 */
	private static DynamicObjectCollection expand(DynamicObject... stocks) {
		List<DynamicObject> list = Arrays.asList(stocks);
		CreateStockByBomUtils.expandBomStocks(list, new OrderBaseData(list));
		return stocks[0].getDynamicObjectCollection("stockentry");
	}

	/**
	 * Entries are identified by the material master's number, which is the code passed when the
	 * material was created.
	 */
	private static String number(DynamicObject stockEntry) {
		return stockEntry.getDynamicObject("materialid").getDynamicObject("masterid").getString("number");
	}

	/**
	 * Quantities multiply down the levels: order qty 10 × 2 frames gives S 20, 20 × 3 tubes gives
	 * T 60, and 10 × 2 wheels gives W 20. W's 10% scrap rate gives demand 22, its quota limits
	 * give 22 × 1.05 = 23.1 over and 22 × 0.98 = 21.56 under, and its three-day lead time puts its
	 * demand date three days after S's.
	 */
	@Test
	void standardExpansionFollowsSubAssembliesAndIsServedFromCacheTheSecondTime() {
		DynamicObject store = save("bd_warehouse", "number", "WB");
		DynamicObject shelf = save("bd_warehouse", "number", "WM");
		DynamicObject product = mft(org, "P");
		DynamicObject frame = mft(org, "S", "warehouse", shelf);
		DynamicObject tube = mft(org, "T");
		DynamicObject wheel = mft(org, "W", "isquotacontrol", true, "issinhighlimit", new BigDecimal("5"),
				"issinlowlimit", new BigDecimal("2"));
		DynamicObject bom = bom(product, "A");
		entry(bom, frame, 2);
		DynamicObject wheelEntry = entry(bom, wheel, 2, "entryleadtime", new BigDecimal("3"), "entrywarehouse", store,
				"entryscraprate", new BigDecimal("10"));
		save(bom);
		DynamicObject frameBom = bom(frame, "A");
		entry(frameBom, tube, 3);
		save(frameBom);
		DynamicObject tran = tran(true, "A");
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "10");
		DynamicObject stock = stock(org, orderEntry, product, tran);

		DynamicObjectCollection entries = expand(stock);

		// Children of a sub-assembly follow it directly, so the order is S, its child T, then W.
		assertEquals(Arrays.asList("S", "T", "W"), Arrays.asList(number(entries.get(0)), number(entries.get(1)),
				number(entries.get(2))));
		DynamicObject s = entries.get(0), t = entries.get(1), w = entries.get(2);
		assertQty("20", s.get("standqty"));
		assertQty("60", t.get("standqty"));
		assertQty("20", w.get("standqty"));
		assertQty("22", w.get("demandqty"));
		assertEquals("B", w.get("wastagerateformula"));
		assertEquals(day("2026-12-04"), w.getDate("demanddate"));
		assertEquals(day("2026-12-01"), s.getDate("demanddate"));
		assertEquals("B", w.get("overissuecontrl"));
		assertQty("23.1", w.get("extraratioqty"));
		assertQty("21.56", w.get("lackraitioqty"));
		assertQty("23.1", w.get("cansendqty"));
		assertQty("22", w.get("unissueqty"));
		assertEquals("pcs", w.getDynamicObject("materialunitid").getString("number"));
		// W has only a BOM entry warehouse and takes it, while S has only a material warehouse and
		// takes that.
		assertEquals(store, w.get("warehouseid"));
		assertEquals(shelf, s.get("warehouseid"));
		// Top-level entries carry 0 as the parent entry id, not null, while T points at S and
		// names the frame as its parent material.
		assertEquals(0L, s.getLong("pstockentryid"));
		assertEquals(s.getPkValue(), t.get("pstockentryid"));
		assertEquals(frame.getPkValue(), t.getDynamicObject("parentmaterial").getPkValue());
		assertTrue(stock.getBoolean("isstep"));

		// The BOM edit is saved, yet the second expansion still reports 20 rather than 10 × 7 =
		// 70, because the same BOM, quantity and date are answered from the expansion cache.
		wheelEntry.set("entryqtynumerator", new BigDecimal("7"));
		save(bom);
		DynamicObject again = stock(org, orderEntry, product, tran);
		assertQty("20", expand(again).get(2).get("standqty"));
	}

	/**
	 * With the org's BOM expand config on, expansion goes through the multi-version service: 2 × 4
	 * gives 8. The result is cached in mmc-fmm-bomsearch under a key built from the BOM id, 0, the
	 * quantity 2, the search date and type D.
	 */
	@Test
	void orgWithBomExpandConfigUsesTheMultiVersionService() {
		setBomExpandConfig(org, true);
		DynamicObject product = mft(org, "P");
		DynamicObject bom = bom(product, "A");
		entry(bom, mft(org, "C"), 4);
		save(bom);
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "2");

		DynamicObjectCollection entries = expand(stock(org, orderEntry, product, tran(false, "A")));

		assertEquals(1, entries.size());
		assertQty("8", entries.get(0).get("standqty"));
		assertNotNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
				.get(bom.getPkValue() + "-0-2-2026-12-01-D"));
	}

	/**
	 * Rows without a configured code are kept, and so are rows whose code equals the order entry's
	 * code RED. BLUE and the jump-level row are dropped, and the kept rows carry their configured
	 * code over to the stock entry.
	 */
	@Test
	void configuredBomKeepsEntriesOfTheOrdersCodeAndLeavesOutJumpLevelRows() {
		DynamicObject red = save("bd_configuredcode", "number", "RED");
		DynamicObject blue = save("bd_configuredcode", "number", "BLUE");
		DynamicObject product = mft(org, "P");
		DynamicObject bom = bom(product, "B");
		entry(bom, mft(org, "ANY"), 1);
		entry(bom, mft(org, "RED"), 1, "entryconfiguredcode", red);
		entry(bom, mft(org, "BLUE"), 1, "entryconfiguredcode", blue);
		entry(bom, mft(org, "JUMP"), 1, "entryisjumplevel", true);
		save(bom);
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "1", "configuredcode", red);

		DynamicObjectCollection entries = expand(stock(org, orderEntry, product, tran(false, "A")));

		assertEquals(Arrays.asList("ANY", "RED"), Arrays.asList(number(entries.get(0)), number(entries.get(1))));
		assertEquals(red.getPkValue(), entries.get(1).get("entryconfiguredcode"));
		assertEquals(2, entries.size());
	}

	/**
	 * With a process route and a procedure transaction type, only component X, which the route
	 * allocates, is expanded and Y is left out. X takes sequence, operation number, work center,
	 * operation and description from the allocation row, and promaterentryid from that row. Its
	 * workplanid comes from the plan operation whose oprparent and oprno are 1 and 10, and its
	 * quantity is 3 × 2 = 6.
	 */
	@Test
	void processRouteAllocationGivesOperationDataAndPlanIds() {
		DynamicObject product = mft(org, "P");
		DynamicObject bom = bom(product, "A");
		DynamicObject allocated = entry(bom, mft(org, "X"), 2);
		entry(bom, mft(org, "Y"), 1);
		save(bom);
		DynamicObject route = obj("pdm_route", "number", "R");
		DynamicObject allocation = set(route.getDynamicObjectCollection("materialentry").addNew(), "bom", bom,
				"bomentry", allocated, "processseq", "1", "oprno", "10", "workcenter", 777L, "operation", 888L,
				"operationdesc", "cut");
		save(route);
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "3", "processroute", route);
		DynamicObject plan = obj("sfc_manftech", "billno", "PL", "mftentryseq", orderEntry);
		DynamicObject operation = set(plan.getDynamicObjectCollection("oprentryentity").addNew(), "oprparent", "1",
				"oprno", "10");
		save(plan);

		DynamicObjectCollection entries = expand(
				stock(org, orderEntry, product, tran(false, "A", "isprocedure", true)));

		assertEquals(1, entries.size());
		DynamicObject x = entries.get(0);
		assertEquals("X", number(x));
		assertQty("6", x.get("standqty"));
		assertEquals("10", x.get("oprno"));
		assertEquals("1", x.get("processseq"));
		assertEquals(777L, x.get("oprworkcenter"));
		assertEquals(888L, x.get("workprocedureid"));
		assertEquals("cut", x.get("operationdesc"));
		assertEquals(operation.getPkValue(), x.get("workplanid"));
		assertEquals(allocation.getPkValue(), x.get("promaterentryid"));
	}

	/**
	 * For an outsourcing purchase order the demand date starts from the delivery date, not the BOM
	 * expand time: 2026-12-05 plus OK's lead time 2 gives 2026-12-07. ELSEWHERE is not expanded;
	 * instead an error naming the requesting org and the component is stored in the OrderBaseData
	 * under this order entry's id.
	 */
	@Test
	void outsourcingPurchaseOrderDatesFromDeliveryAndNamesTheRequestingOrg() {
		DynamicObject requester = org("Requester");
		DynamicObject product = mft(org, "P");
		DynamicObject bom = bom(product, "A");
		entry(bom, mft(org, "OK"), 1, "entryleadtime", new BigDecimal("2"));
		entry(bom, mft(requester, "ELSEWHERE"), 1, "entryleadtime", BigDecimal.ZERO);
		save(bom);
		DynamicObject order = obj("pm_om_purorderbill", "billno", "PO", "org", org);
		DynamicObject orderEntry = set(order.getDynamicObjectCollection("billentry").addNew(), "bomid",
				bom.getPkValue(), "qty", new BigDecimal("5"), "expendbomtime", day("2026-12-01"), "deliverdate",
				day("2026-12-05"), "entryreqorg", requester);
		save(order);
		DynamicObject tranOut = save("mpdm_transactout", "number", "WW", "isconsiderloss", false, "materialsource",
				"A");
		// The transaction type is passed here as a bare primary key rather than an object, so the
		// expansion has to load it.
		List<DynamicObject> stocks = Collections.singletonList(stock(org, orderEntry, product, tranOut.getPkValue()));
		OrderBaseData baseData = new OrderBaseData(stocks);

		CreateStockByBomUtils.expandBomStocks(stocks, baseData);

		DynamicObjectCollection entries = stocks.get(0).getDynamicObjectCollection("stockentry");
		assertEquals(1, entries.size());
		assertEquals(day("2026-12-07"), entries.get(0).getDate("demanddate"));
		assertEquals("组织[Requester]上不存在BOM分录中\"组件\"为【ELSEWHERE,ELSEWHERE-name】可用的物料生产信息;",
				baseData.getErr((Long) orderEntry.getPkValue()));
	}

	/**
	 * Single-BOM keys are id-qty-date-type, plus the route id in the typed form, with D and route
	 * 0 as defaults, and the quantity keeps its scale as 5.00. The multi-BOM param drops bomId
	 * when it is 0, so its key starts with a dash before config code 9. A null param gives an
	 * empty key and an empty JSON object, and an empty result array or an empty string gives an
	 * empty string.
	 */
	@Test
	void keysAndFiltersOfTheExpansionServices() {
		BigDecimal qty = new BigDecimal("5.00");
		assertEquals("100-5.00-2026-12-01-D-0", CreateStockByBomUtils.getBomFilterStr(100L, qty, day("2026-12-01")));
		assertEquals("100-5.00-2026-12-01-E-7",
				CreateStockByBomUtils.getBomFilterStrType(100L, qty, day("2026-12-01"), "E", 7L));
		JSONObject filter = CreateStockByBomUtils.getBomFilterJson(100L, qty, day("2026-12-01"));
		assertEquals("D", filter.get("type"));
		assertEquals(0L, filter.get("routeId"));
		assertEquals("E", CreateStockByBomUtils.getBomFilterJsonType(1L, qty, day("2026-12-01"), "E", 0L).get("type"));
		HashMap<String, Object> params = new HashMap<>(16);
		params.put("bomId", 0L);
		params.put("searchDate", day("2026-12-01"));
		params.put("configcode", 9L);
		params.put("num", qty);
		params.put("showtype", "E");
		JSONObject mulParam = CreateStockByBomUtils.getMulBOMJsonObjectParam(params);
		assertFalse(mulParam.containsKey("bomId"));
		assertEquals("-9-5.00-2026-12-01-E", CreateStockByBomUtils.getMulBomFilterStr(mulParam));
		assertEquals("", CreateStockByBomUtils.getMulBomFilterStr(null));
		assertTrue(CreateStockByBomUtils.getMulBOMJsonObjectParam(null).isEmpty());
		assertEquals("", CreateStockByBomUtils.getQueryDataRes("[]"));
		assertEquals("", CreateStockByBomUtils.getQueryDataResMulType(""));
		// With the bomexpandtime property set, the date part becomes raw epoch milliseconds, so
		// two times on the same day give different keys. The finally block clears the property so
		// later tests see day-based keys again.
		System.setProperty("bomexpandtime", "true");
		try {
			long time = day("2026-12-01").getTime() + 3600000L;
			assertEquals("100-5.00-" + time, CreateStockByBomUtils.getBomFilterStrNew(100L, qty, new Date(time)));
			params.put("searchDate", new Date(time));
			assertEquals("-9-5.00-" + time + "-E",
					CreateStockByBomUtils.getMulBomFilterStr(CreateStockByBomUtils.getMulBOMJsonObjectParam(params)));
		} finally {
			System.clearProperty("bomexpandtime");
		}
	}

	/**
	 * In the first row issolid is "true" and workentryqty is 3, so the quantity type becomes B and
	 * the numerator is taken from workentryqty; the string "7" becomes the long work center id. In
	 * the second row issolid is false and workentryqty is 0, so the row's own type A and numerator
	 * 2 stand.
	 */
	@Test
	void expansionRowsBecomeBomBaseData() {
		JSONObject row = new JSONObject();
		row.put("entry_Id", 11L);
		row.put("entryqtytype", "A");
		row.put("entryqtynumerator", 2);
		row.put("issolid", "true");
		row.put("materialInfo", 55L);
		row.put("workentryqty", "3");
		row.put("workcenter", "7");
		BomBaseData bbd = CreateStockByBomUtils.getBomBaseData(row);
		assertEquals("B", bbd.getQtytype());
		assertEquals(new BigDecimal("3"), bbd.getQtynumerator());
		assertEquals(55L, bbd.getMaterilID());
		assertEquals(7L, bbd.getWorkCenterId());
		row.put("workentryqty", "0");
		row.put("issolid", "false");
		bbd = CreateStockByBomUtils.getBomBaseData(row);
		assertEquals(2, bbd.getQtynumerator());
		assertEquals("A", bbd.getQtytype());
	}

	/**
	 * setParentEntryId links only the entries it is given, so after links to S and before stays
	 * null. setPStockEntryId then links every entry sourced as A, gives top-level S 0 because its
	 * parent is the product, and leaves the manual B entry null.
	 */
	@Test
	void parentEntryLinksInAllForms() {
		DynamicObject product = mft(org, "P");
		DynamicObject sub = mft(org, "S");
		DynamicObject stock = stock(org, null, product, null);
		DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
		DynamicObject before = set(entries.addNew(), "materialid", mft(org, "B"), "parentmaterial", sub, "sourcetype", "A");
		DynamicObject s = set(entries.addNew(), "materialid", sub, "parentmaterial", product, "sourcetype", "A");
		DynamicObject after = set(entries.addNew(), "materialid", mft(org, "C"), "parentmaterial", sub, "sourcetype", "C");
		DynamicObject manual = set(entries.addNew(), "materialid", mft(org, "M"), "parentmaterial", sub, "sourcetype", "B");

		CreateStockByBomUtils.setParentEntryId(Collections.singletonList(stock), Collections.singletonList(after));
		assertEquals(s.getPkValue(), after.get("pstockentryid"));
		assertNull(before.get("pstockentryid"));

		CreateStockByBomUtils.setPStockEntryId(stock);
		assertEquals(s.getPkValue(), before.get("pstockentryid"));
		assertEquals(0L, s.get("pstockentryid"));
		assertNull(manual.get("pstockentryid"));

		// Once no entry has material sub any longer, its child before falls back to 0.
		s.set("materialid", mft(org, "OTHER"));
		CreateStockByBomUtils.setPStockEntryId(Collections.singletonList(stock));
		assertEquals(0L, before.get("pstockentryid"));
	}

	@Test
	void publicHelpers() {
		// A fresh stock entry with only a lead time of 3; with these arguments the demand date
		// comes out as 2026-12-02.
		DynamicObject stockEntry = obj("pom_mftstock").getDynamicObjectCollection("stockentry").addNew();
		stockEntry.set("leadtime", new BigDecimal("3"));
		assertEquals(day("2026-12-02"), CreateStockByBomUtils.getDemandDate(org, day("2026-12-01"), stockEntry,
				day("2026-12-02")));

		// getDymId returns "0" when the field is unset or holds an empty string, and otherwise the
		// referenced object's primary key as a string.
		assertEquals("0", CreateStockByBomUtils.getDymId(stockEntry, "warehouseid"));
		stockEntry.set("warehouseid", org);
		assertEquals(org.getPkValue().toString(), CreateStockByBomUtils.getDymId(stockEntry, "warehouseid"));
		stockEntry.set("warehouseid", "");
		assertEquals("0", CreateStockByBomUtils.getDymId(stockEntry, "warehouseid"));

		// A non-numeric order entry id yields 0 rather than an exception.
		DynamicObject stock = obj("pom_mftstock", "orderentryid", "x");
		assertEquals(0L, CreateStockByBomUtils.getOrderEntryIdByStock(stock));
		stock.set("orderentryid", 42L);
		assertEquals(42L, CreateStockByBomUtils.getOrderEntryIdByStock(stock));

		// Even an OrderBaseData built from no stocks resolves an org id to the org object.
		OrderBaseData baseData = new OrderBaseData(new ArrayList<>());
		assertEquals(org.getPkValue(), ((DynamicObject) CreateStockByBomUtils.getSupplyByBaseData(baseData,
				(Long) org.getPkValue())).getPkValue());

		// After copying from BomBaseData only the quantity type and work center are checked.
		BomBaseData bbd = new BomBaseData();
		bbd.setQtytype("B");
		bbd.setQtynumerator(new BigDecimal("2"));
		bbd.setWorkCenterId(5L);
		CreateStockByBomUtils.setStockEntryQtyByBomBaseData(stockEntry, bbd);
		assertEquals("B", stockEntry.get("qtytype"));
		assertEquals(5L, stockEntry.get("oprworkcenter"));

		// showjump counts on a transaction type only when stock materials is A, and on an
		// outsourcing type when feed type is A; null gives false.
		assertFalse(CreateStockByBomUtils.isShowJump(null));
		assertTrue(CreateStockByBomUtils.isShowJump(tran(false, "A", "showjump", true, "stockmaterials", "A")));
		assertFalse(CreateStockByBomUtils.isShowJump(tran(false, "A", "showjump", true, "stockmaterials", "B")));
		DynamicObject tranOut = save("mpdm_transactout", "showjump", true, "feedtype", "A");
		assertTrue(CreateStockByBomUtils.isShowJump(tranOut));

		// The transaction type field may hold the object itself, which is returned as is, a
		// primary key, which is loaded, or an unusable value such as "T", which gives null.
		DynamicObject tran = tran(false, "A");
		stock.set("transactiontypeid", tran);
		assertSame(tran, CreateStockByBomUtils.getTransactionType(baseData, stock));
		stock.set("transactiontypeid", tranOut.getPkValue());
		assertEquals(tranOut.getPkValue(), CreateStockByBomUtils.getTransactionType(baseData, stock).getPkValue());
		stock.set("transactiontypeid", "T");
		assertNull(CreateStockByBomUtils.getTransactionType(baseData, stock));

		// Work-plan ids are keyed orderEntryId_oprparent_oprno; the second stock's order entry has
		// no route or plan, so only one key appears.
		DynamicObject route = save("pdm_route", "number", "R");
		DynamicObject orderEntry = orderEntry("om_mftorder", org, null, "1", "processroute", route);
		DynamicObject plan = obj("sfc_manftech", "mftentryseq", orderEntry);
		DynamicObject operation = set(plan.getDynamicObjectCollection("oprentryentity").addNew(), "oprparent", "2",
				"oprno", "20");
		save(plan);
		List<DynamicObject> stocks = Arrays.asList(stock(org, orderEntry, null, null),
				stock(org, orderEntry("om_mftorder", org, null, "1"), null, null));
		Map<String, Long> workPlanIDMap = CreateStockByBomUtils.getWorkPlanIDMap(stocks, new OrderBaseData(stocks));
		assertEquals(Collections.singletonMap(orderEntry.getPkValue() + "_2_20", operation.getPkValue()), workPlanIDMap);
	}

	/**
	 * FIX is solid, so its quantity stays 4 whatever the order quantity of 8, and its demand 7
	 * matches 4 × (1 + 50%) + 1. LOSSA uses formula A from its plan info, and 11 matches 8 / (1 −
	 * 20%) + 1. FIX takes the material's warehouse over the BOM entry's.
	 */
	@Test
	void quantityLossAndWarehouseRules() {
		DynamicObject shelf = save("bd_warehouse", "number", "WM");
		DynamicObject product = mft(org, "P");
		DynamicObject fixed = mft(org, "FIX", "warehouse", shelf);
		DynamicObject formulaA = mft(org, "LOSSA");
		save("bd_materialplaninfo", "masterid", formulaA.get("masterid"), "createorg", org, "wastagerateformula", "A");
		DynamicObject bom = bom(product, "A");
		entry(bom, fixed, 4, "entryissolid", true, "entryfixscrap", new BigDecimal("1"), "entryscraprate",
				new BigDecimal("50"), "entrywarehouse", save("bd_warehouse", "number", "WB"));
		entry(bom, formulaA, 1, "entryscraprate", new BigDecimal("20"), "entryfixscrap", new BigDecimal("1"));
		save(bom);
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "8");

		DynamicObjectCollection entries = expand(stock(org, orderEntry, product, tran(true, "B")));
		assertQty("4", entries.get(0).get("standqty"));
		assertQty("7", entries.get(0).get("demandqty"));
		assertEquals(shelf, entries.get(0).get("warehouseid"));
		assertEquals("A", entries.get(0).get("overissuecontrl"));
		assertQty("11", entries.get(1).get("demandqty"));
		assertEquals("A", entries.get(1).get("wastagerateformula"));

		// With the transaction's first flag false no loss is added: FIX's demand equals its
		// standard 4 and its formula is empty, while LOSSA still reports A.
		entries = expand(stock(org, orderEntry, product, tran(false, "A")));
		assertQty("4", entries.get(0).get("demandqty"));
		assertEquals("", entries.get(0).get("wastagerateformula"));
		assertEquals("A", entries.get(1).get("wastagerateformula"));
	}

	/**
	 * OFF (disabled), DRAFT (status A) and GONE (another org) are left out and listed in BOM order
	 * in one error for this order entry. The replacement ALT points its pid at MAIN, the main
	 * entry of the same replace plan, with use ratio 0, while MAIN has pid 0.
	 */
	@Test
	void componentsWithoutUsableProductionInfoAreListedAndReplacementsPointAtTheMainEntry() {
		DynamicObject product = mft(org, "P");
		DynamicObject bom = bom(product, "A");
		entry(bom, mft(org, "OFF", "enable", false), 1);
		entry(bom, mft(org, "DRAFT", "status", "A"), 1);
		entry(bom, mft(org("Other"), "GONE"), 1);
		Long plan = 900L;
		entry(bom, mft(org, "ALT"), 1, "entryisreplace", true, "entryreplaceplan", plan);
		entry(bom, mft(org, "MAIN"), 1, "entryisreplace", true, "entryisreplaceplanmm", true, "entryreplaceplan", plan);
		save(bom);
		DynamicObject orderEntry = orderEntry("pom_mftorder", org, bom, "1");
		List<DynamicObject> stocks = Collections.singletonList(stock(org, orderEntry, product, tran(false, "A")));
		OrderBaseData baseData = new OrderBaseData(stocks);

		CreateStockByBomUtils.expandBomStocks(stocks, baseData);

		assertEquals("组织[Plant]上不存在BOM分录中\"组件\"为【OFF,OFF-name】,【DRAFT,DRAFT-name】,【GONE,GONE-name】可用的物料生产信息;",
				baseData.getErr((Long) orderEntry.getPkValue()));
		DynamicObjectCollection entries = stocks.get(0).getDynamicObjectCollection("stockentry");
		assertEquals(2, entries.size());
		assertEquals(entries.get(1).getPkValue(), entries.get(0).get("pid"));
		assertEquals(0, entries.get(0).get("useratio"));
		assertEquals(0L, entries.get(1).get("pid"));
	}

	/**
	 * An empty stock list returns before the null OrderBaseData is ever used.
	 */
	@Test
	void emptyListReturns() {
		CreateStockByBomUtils.expandBomStocks(new ArrayList<>(), null);
	}
}
