/*
 * Exercises CheckManuOrderUtil, which changes operation statuses on operation plans (sfc_manftech)
 * and carries the effect to the linked manufacturing order entries, their child entries and stock
 * bills. Each test builds an order entry and plans whose operations get given statuses, calls the
 * util, then reloads from storage to check what was saved. changeEntryStatus returns a list of
 * error strings that is empty on success. Further tests cover the order-entry status checks,
 * task-status derivation from operations, initial bills, manftech status setters, stock entry
 * updates and app parameters.
 */
package kd.bd.mpdm.common.utils;

import static kd.bd.mpdm.common.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.StartCostAccountService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class CheckManuOrderUtilTest {

	/**
	 * Org that owns every order created in a test; as an instance field it is set up again for
	 * each test instance.
	 */
	private final DynamicObject org = org("Plant");

	/**
	 * User 42 and account acct are set once for the class: modifier checks expect 42, and the
	 * account id prefixes the cache name acctbd-mpdm-technicstplop.
	 */
	@BeforeAll
	static void currentUser() {
		RequestContext.get().setUserId("42");
		RequestContext.get().setAccountId("acct");
	}

	private static DynamicObjectCollection ops(DynamicObject plan) {
		return plan.getDynamicObjectCollection("oprentryentity");
	}

	private static DynamicObjectCollection entries(DynamicObject order) {
		return order.getDynamicObjectCollection("treeentryentity");
	}

	/**
	 * Reloads the whole order and returns the stored version of this entry, or null if no stored
	 * entry has its id; tests read results from here rather than from the in-memory entry.
	 */
	private static DynamicObject savedEntry(DynamicObject orderEntry) {
		for (DynamicObject entry : entries(load((DynamicObject) orderEntry.getParent()))) {
			if (entry.getPkValue().equals(orderEntry.getPkValue())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Adds and saves a child entry whose pid is the given entry and whose task status is A, so
	 * tests can see status changes reach child entries.
	 */
	private static DynamicObject child(DynamicObject orderEntry) {
		DynamicObject order = (DynamicObject) orderEntry.getParent();
		DynamicObject child = set(entries(order).addNew(), "pid", orderEntry.getPkValue(), "taskstatus", "A");
		save(order);
		return child;
	}

	/**
	 * Transaction type whose business type has the given number; the tests use 408 with
	 * isprocedure true as the outsourcing case.
	 */
	private static DynamicObject tranType(String bizNumber, boolean isprocedure) {
		return tran(false, "A", "transactiontype", save("bd_biztype", "number", bizNumber), "isprocedure", isprocedure);
	}

	/**
	 * Saves a plan with one valid operation per status; operation i (from 0) gets sequence i + 1
	 * and number (i + 1) followed by 0, e.g. 1/10 and 2/20, which is what the error texts name.
	 */
	private static DynamicObject plan(DynamicObject orderEntry, DynamicObject tran, String billstatus,
			String... statuses) {
		DynamicObject plan = obj("sfc_manftech", "billno", "PL", "billstatus", billstatus, "transactiontype", tran,
				"mftentryseq", orderEntry);
		for (int i = 0; i < statuses.length; i++) {
			set(ops(plan).addNew(), "oprparent", String.valueOf(i + 1), "oprno", (i + 1) + "0", "oprstatus",
					statuses[i], "oprinvalid", false);
		}
		return save(plan);
	}

	/**
	 * Changes the first operation of one plan through the single-plan overload, with om_mftorder
	 * as the order entity.
	 */
	private static List<String> change(String status, boolean cancel, String key, DynamicObject plan) {
		return CheckManuOrderUtil.changeEntryStatus("om_mftorder", status, cancel, key, ops(plan).get(0).getPkValue(),
				plan, ops(plan), "工单");
	}

	/**
	 * Order entry of entity om_mftorder with quantity 10 and any extra field/value pairs.
	 */
	private DynamicObject omEntry(Object... values) {
		return orderEntry("om_mftorder", org, null, "10", values);
	}

	/**
	 * Starting (E) saves the operation status, modifier and modify time, moves the order entry and
	 * its child to task status B with a start time, and writes the entry id under
	 * beginWorkOrderEntryIds. Undoing with donothing_unrelease back to D returns both entries to
	 * A, clears the start time and records the id under unBeginWorkOrderEntryIds.
	 */
	@Test
	void startAndUndoOfOnePlanMoveTheOrderEntry() {
		DynamicObject entry = omEntry();
		DynamicObject child = child(entry);
		DynamicObject plan = plan(entry, tranType("401", false), "C", "D");

		assertEquals(Collections.emptyList(), change("E", false, "donothing_start", plan));

		DynamicObject saved = load(plan);
		assertEquals("E", ops(saved).get(0).get("oprstatus"));
		assertEquals(42L, saved.get("modifier"));
		assertNotNull(saved.get("modifytime"));
		assertEquals("B", savedEntry(entry).get("taskstatus"));
		assertNotNull(savedEntry(entry).get("startworktime"));
		assertEquals("B", savedEntry(child).get("taskstatus"));
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("acctbd-mpdm-technicstplop");
		assertEquals("[" + entry.getPkValue() + "]", cache.get("beginWorkOrderEntryIds"));

		assertEquals(Collections.emptyList(), change("D", false, "donothing_unrelease", saved));
		assertEquals("A", savedEntry(entry).get("taskstatus"));
		assertNull(savedEntry(entry).get("startworktime"));
		assertEquals("A", savedEntry(child).get("taskstatus"));
		assertEquals("[" + entry.getPkValue() + "]", cache.get("unBeginWorkOrderEntryIds"));
	}

	/**
	 * Each row holds a key, a current status that key allows, and one it refuses. The allowed plan
	 * is saved with the passed status C whatever the key; the refused plan yields one error
	 * starting with the plan number, sequence and operation number.
	 */
	@Test
	void eachKeyAllowsOnlyItsStatuses() {
		String[][] rules = { { "donothing_confirm", "B", "C" }, { "donothing_release", "C", "D" },
				{ "donothing_start", "D", "E" }, { "donothing_finish", "E", "F" }, { "donothing_closed", "F", "G" },
				{ "donothing_unplan", "G", "B" }, { "donothing_unconfirm", "D", "C" },
				{ "donothing_unrelease", "F", "D" }, { "donothing_unstart", "G", "E" },
				{ "donothing_unfinish", "G", "F" } };
		DynamicObject entry = omEntry();
		DynamicObject tran = tranType("401", false);
		for (String[] rule : rules) {
			DynamicObject allowed = plan(entry, tran, "C", rule[1]);
			assertEquals(Collections.emptyList(), change("C", false, rule[0], allowed), rule[0]);
			assertEquals("C", ops(load(allowed)).get(0).get("oprstatus"));
			List<String> errors = change("C", false, rule[0], plan(entry, tran, "C", rule[2]));
			assertEquals(1, errors.size(), rule[0]);
			assertTrue(errors.get(0).startsWith("工序计划[PL]工序序列[1]工序号[10]不为["), errors.get(0));
		}
	}

	/**
	 * Single-plan refusals: an unaudited plan (billstatus A), an invalid operation, an order entry
	 * in business status B, C or D (each leaving the operation at D), and a release while the
	 * entry's plan status is B.
	 */
	@Test
	void onePlanIsRefusedForItsOwnOrItsOrdersState() {
		DynamicObject tran = tranType("401", false);
		DynamicObject entry = omEntry();
		assertEquals(Collections.singletonList("工序计划[PL]未审核。"),
				change("E", false, "donothing_start", plan(entry, tran, "A", "D")));
		DynamicObject invalid = plan(entry, tran, "C", "D");
		ops(invalid).get(0).set("oprinvalid", true);
		assertEquals(Collections.singletonList("工序计划[PL]工序序列[1]工序号[10]已作废。"),
				change("E", false, "donothing_start", invalid));
		String[][] bizStatuses = { { "B", "挂起" }, { "C", "关闭" }, { "D", "结案" } };
		for (String[] bizStatus : bizStatuses) {
			DynamicObject plan = plan(omEntry("bizstatus", bizStatus[0]), tran, "C", "D");
			assertEquals(Collections.singletonList("工单[MO-om_mftorder]行业务状态状态为" + bizStatus[1] + ",不可以改变工序状态。\n"),
					change("E", false, "donothing_start", plan));
			assertEquals("D", ops(load(plan)).get(0).get("oprstatus"));
		}
		assertEquals(Collections.singletonList("工单[MO-om_mftorder]行计划状态不为下达,不允许。\n"),
				change("C", false, "donothing_release", plan(omEntry("planstatus", "B"), tran, "C", "A")));

		// A plan with business type 408 and the procedure flag goes through even though its entry
		// is suspended, and that entry's task status stays A.
		DynamicObject suspended = omEntry("bizstatus", "B");
		DynamicObject outPlan = plan(suspended, tranType("408", true), "C", "D");
		assertEquals(Collections.emptyList(), change("E", false, "donothing_start", outPlan));
		assertEquals("E", ops(load(outPlan)).get(0).get("oprstatus"));
		assertEquals("A", savedEntry(suspended).get("taskstatus"));
	}

	/**
	 * With an empty status, invalid and uninvalid toggle oprinvalid on an operation in status B.
	 */
	@Test
	void emptyStatusInvalidatesAndRestoresEarlyOperationsOnly() {
		DynamicObject tran = tranType("401", false);
		DynamicObject plan = plan(omEntry(), tran, "C", "B");
		assertEquals(Collections.emptyList(), change("", true, "donothing_invalid", plan));
		assertTrue(ops(load(plan)).get(0).getBoolean("oprinvalid"));
		change("", false, "donothing_uninvalid", plan);
		assertFalse(ops(load(plan)).get(0).getBoolean("oprinvalid"));
		// An operation already in E is not invalidated.
		DynamicObject started = plan(omEntry(), tran, "C", "E");
		change("", true, "donothing_invalid", started);
		assertFalse(ops(load(started)).get(0).getBoolean("oprinvalid"));
	}

	/**
	 * Batch overload: operation ids as strings plus the plans array, with pom_mftorder as the
	 * order entity.
	 */
	private static List<String> changeAll(String status, boolean cancel, String key, DynamicObject... plans) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject plan : plans) {
			ids.add(ops(plan).get(0).getPkValue().toString());
		}
		return CheckManuOrderUtil.changeEntryStatus("pom_mftorder", status, cancel, key, ids, plans, "工单");
	}

	/**
	 * Two plans started in one call both reach E and get modifier 42; an empty id list with no
	 * plans returns null instead of a list.
	 */
	@Test
	void manyPlansAreCheckedAndSavedTogether() {
		DynamicObject tran = tranType("401", false);
		DynamicObject first = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "C", "D");
		DynamicObject second = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "C", "D");
		assertEquals(Collections.emptyList(), changeAll("E", false, "donothing_start", first, second));
		assertEquals("E", ops(load(first)).get(0).get("oprstatus"));
		assertEquals("E", ops(load(second)).get(0).get("oprstatus"));
		assertEquals(42L, load(second).get("modifier"));
		assertNull(CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "E", false, "donothing_start",
				Collections.emptyList(), new DynamicObject[0], "工单"));
	}

	/**
	 * One unaudited plan blocks the batch, and the audited plan stays at D. Refusals come back in
	 * plan order, one per refused plan.
	 */
	@Test
	void manyPlansRulesAndRefusals() {
		DynamicObject tran = tranType("401", false);
		DynamicObject audited = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "C", "D");
		DynamicObject unaudited = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "A", "D");
		assertEquals(Collections.singletonList("工序计划[PL]未审核。"),
				changeAll("E", false, "donothing_start", audited, unaudited));
		assertEquals("D", ops(load(audited)).get(0).get("oprstatus"));

		DynamicObject closed = plan(orderEntry("pom_mftorder", org, null, "1", "bizstatus", "C"), tran, "C", "D");
		DynamicObject unplanned = plan(orderEntry("pom_mftorder", org, null, "1", "planstatus", "B"), tran, "C", "D");
		// Operation status A is not the released status a start needs, so this error names the
		// required status.
		DynamicObject wrong = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "C", "A");
		List<String> errors = changeAll("E", false, "donothing_start", closed, unplanned, wrong);
		assertEquals(Arrays.asList("工单[MO-pom_mftorder]行业务状态状态为关闭,不可以改变工序状态。\n",
				"工单[MO-pom_mftorder]行计划状态不为下达,不允许。\n", "工序计划[PL]工序序列[1]工序号[10]不为[计划下达]。"), errors);

		// A plan that is itself unaudited, with its operation still in A, can still be
		// invalidated.
		DynamicObject early = plan(orderEntry("pom_mftorder", org, null, "1"), tran, "A", "A");
		assertEquals(Collections.emptyList(), changeAll("", true, "donothing_invalid", early));
		assertTrue(ops(load(early)).get(0).getBoolean("oprinvalid"));
	}

	/**
	 * checkTaskStatus reports business status D, checkBizStatus reports plan status B and appends
	 * the action text passed in, and entry id -1 gives the deleted-entry text.
	 */
	@Test
	void orderEntryChecksAndLookup() {
		DynamicObject entry = orderEntry("pom_mftorder", org, null, "1", "bizstatus", "D", "planstatus", "B");
		DynamicObject child = child(entry);
		assertEquals("工单[MO-pom_mftorder]行业务状态状态为结案,不可以改变工序状态。\n", CheckManuOrderUtil
				.checkManuOrderEntryStatus("pom_mftorder", "checkTaskStatus", "", entry.getPkValue(), "工单").toString());
		assertEquals("工单[MO-pom_mftorder]行计划状态不为下达,不允许开工。\n", CheckManuOrderUtil
				.checkManuOrderEntryStatus("pom_mftorder", "checkBizStatus", "开工", entry.getPkValue(), "工单").toString());
		assertEquals("工序计划对应工单分录已被删除。", CheckManuOrderUtil
				.checkManuOrderEntryStatus("pom_mftorder", "checkTaskStatus", "", -1L, "工单").toString());

		// The lookup maps both the entry and its child to the same order, so one id gives two
		// keys.
		Map<Long, DynamicObject> orders = CheckManuOrderUtil
				.getOrderObjByEntryId(Collections.singleton((Long) entry.getPkValue()));
		assertEquals(2, orders.size());
		DynamicObject order = orders.get(child.getPkValue());
		assertEquals(((DynamicObject) entry.getParent()).getPkValue(), order.getPkValue());
		assertEquals("工单[MO-pom_mftorder]行计划状态不为下达,不允许开工。\n", CheckManuOrderUtil
				.checkManuOrderEntryStatus("checkBizStatus", "", "开工", order, (Long) entry.getPkValue(), "工单")
				.toString());
		// The overload taking the order reports a null order and a missing entry with different
		// texts.
		assertEquals("工序计划对应生产工单已被删除。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", null, 1L, "工单").toString());
		assertEquals("工序计划对应生产工单分录已被删除。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", order, -1L, "工单").toString());
	}

	@Test
	void taskStatusFollowsTheOperationStatuses() {
		// Each row is the starting task status, the plan's operation statuses and the expected
		// task status of both the entry and its child, e.g. E and G give D while D and E give B.
		String[][] cases = { { "A", "D,F", "D" }, { "A", "F,G", "C" }, { "A", "E", "B" }, { "A", "E,G", "D" },
				{ "A", "D,E", "B" }, { "B", "A,B", "A" } };
		DynamicObject tran = tranType("401", false);
		for (String[] c : cases) {
			DynamicObject entry = orderEntry("pom_mftorder", org, null, "1", "taskstatus", c[0]);
			DynamicObject child = child(entry);
			DynamicObject plan = plan(entry, tran, "C", c[1].split(","));
			CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", null, null,
					(Long) entry.getPkValue(), (Long) ops(plan).get(0).getPkValue());
			assertEquals(c[2], savedEntry(entry).get("taskstatus"), c[1]);
			assertEquals(c[2], savedEntry(child).get("taskstatus"), c[1]);
		}
		// A plan with no operations and no operation id resets task status B to A.
		DynamicObject entry = orderEntry("pom_mftorder", org, null, "1", "taskstatus", "B");
		CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", null, plan(entry, tran, "C"),
				(Long) entry.getPkValue(), null);
		assertEquals("A", savedEntry(entry).get("taskstatus"));

		// An order object holding D in memory is passed, yet the stored entry is still A
		// afterwards; getOrderDy returns null for a missing entry.
		DynamicObject unchanged = orderEntry("pom_mftorder", org, null, "1");
		DynamicObject order = load((DynamicObject) unchanged.getParent());
		entries(order).get(0).set("taskstatus", "D");
		CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", order,
				plan(unchanged, tran, "C", "D", "F"), null, null);
		assertEquals("A", savedEntry(unchanged).get("taskstatus"));
		assertNull(CheckManuOrderUtil.getOrderDy("pom_mftorder", null, -1L));
	}

	/**
	 * Initial bills get a start time one day before the org's earliest cost date, 2026-01-01 to
	 * 2025-12-31, and a task status from inbound quantities. part has 4 of 10 in and becomes D,
	 * while all has 6 + 3 + 1 = 10 of 10 and becomes C. An entry already in B gets no start time,
	 * and an entry of a non-initial order gets the current time.
	 */
	@Test
	void initialBillsStartTheDayBeforeCostStartWithStatusFromInboundQuantities() {
		StartCostAccountService.setEarliestBeginDate((Long) org.getPkValue(), day("2026-01-01"));
		DynamicObject part = orderEntry("pom_mftorder", org, null, "10", "quainwaqty", new BigDecimal("4"),
				"unquainwaqty", BigDecimal.ZERO, "scrinwaqty", BigDecimal.ZERO);
		DynamicObject order = (DynamicObject) part.getParent();
		DynamicObject all = set(entries(order).addNew(), "pid", 0L, "baseqty", new BigDecimal("10"), "quainwaqty",
				new BigDecimal("6"), "unquainwaqty", new BigDecimal("3"), "scrinwaqty", new BigDecimal("1"));
		DynamicObject started = set(entries(order).addNew(), "pid", 0L, "taskstatus", "B");
		save(set(order, "isinitbill", true));
		DynamicObject ordinary = orderEntry("pom_mftorder", org, null, "10");
		Set<Object> ids = new HashSet<>(Arrays.asList(part.getPkValue(), all.getPkValue(), started.getPkValue(),
				ordinary.getPkValue()));
		Date before = new Date();

		CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "E", "donothing_start", ids,
				new DynamicObject[0]);

		assertEquals("D", savedEntry(part).get("taskstatus"));
		assertEquals(day("2025-12-31"), savedEntry(part).get("startworktime"));
		assertEquals("C", savedEntry(all).get("taskstatus"));
		assertNull(savedEntry(started).get("startworktime"));
		assertFalse(savedEntry(ordinary).getDate("startworktime").before(before));

		// An org with no cost start date falls back to the current time, and zero inbound gives
		// status B.
		DynamicObject noDate = orderEntry("pom_mftorder", org("NoCost"), null, "10", "quainwaqty", BigDecimal.ZERO,
				"unquainwaqty", BigDecimal.ZERO, "scrinwaqty", BigDecimal.ZERO);
		save(set((DynamicObject) noDate.getParent(), "isinitbill", true));
		before = new Date();
		CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "F", "donothing_finish",
				Collections.singleton(noDate.getPkValue()), new DynamicObject[0]);
		assertEquals("B", savedEntry(noDate).get("taskstatus"));
		assertFalse(savedEntry(noDate).getDate("startworktime").before(before));
	}

	/**
	 * changeMftOrderManuftechstatus sets only the given entry; changeOrderManuftechstatus sets
	 * every id in the set, and a null set returns without error.
	 */
	@Test
	void manftechStatusSetters() {
		DynamicObject first = orderEntry("pom_mftorder", org, null, "1");
		DynamicObject second = child(first);
		CheckManuOrderUtil.changeMftOrderManuftechstatus("pom_mftorder", "B", first.getPkValue());
		assertEquals("B", savedEntry(first).get("manftechstatus"));
		assertNull(savedEntry(second).get("manftechstatus"));
		CheckManuOrderUtil.changeOrderManuftechstatus("pom_mftorder", "C",
				new HashSet<>(Arrays.asList(first.getPkValue(), second.getPkValue())));
		assertEquals("C", savedEntry(first).get("manftechstatus"));
		assertEquals("C", savedEntry(second).get("manftechstatus"));
		CheckManuOrderUtil.changeOrderManuftechstatus("pom_mftorder", "D", null);
	}

	/**
	 * Stock entries with something to send are matched to operations by sequence and number, and
	 * "02" matches sequence 2. So the first entry gets the second operation's work center,
	 * operation, description, supplier and beginworkbf flag, plus the material's warehouse. The
	 * 9/90 entry matches no operation and gets the first operation's data, and the entry with
	 * cansendqty 0 is left alone.
	 */
	@Test
	void stockEntriesTakeOperationDataAndWarehouseWhileTheBillIsNew() {
		DynamicObject shelf = save("bd_warehouse", "number", "WM");
		DynamicObject material = mft(org, "C", "warehouse", shelf);
		DynamicObject entry = orderEntry("pom_mftorder", org, null, "1");
		DynamicObject plan = plan(entry, tranType("401", false), "C", "D", "D");
		set(ops(plan).get(0), "oprworkcenter", 1L, "oproperation", 11L, "oprdescription", "first");
		set(ops(plan).get(1), "oprworkcenter", 2L, "oproperation", 22L, "oprdescription", "second", "supplier", 5L,
				"beginworkbf", true);
		DynamicObject stock = stock(org, entry, null, null);
		DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
		set(stockEntries.addNew(), "cansendqty", BigDecimal.ONE, "processseq", "02", "oprno", "20", "materialid", material);
		set(stockEntries.addNew(), "cansendqty", BigDecimal.ONE, "processseq", "9", "oprno", "90", "oprworkcenter", 9L);
		set(stockEntries.addNew(), "cansendqty", BigDecimal.ZERO, "processseq", "2", "oprno", "20");
		save(stock);

		CheckManuOrderUtil.updateMftStock("pom_mftstock", plan, entry.getPkValue());

		DynamicObjectCollection saved = load(stock).getDynamicObjectCollection("stockentry");
		assertEquals(Arrays.asList("2", "20", 2L, 22L, "second", 5L, true, shelf),
				Arrays.asList(saved.get(0).get("processseq"), saved.get(0).get("oprno"), saved.get(0).get("oprworkcenter"),
						saved.get(0).get("workprocedureid"), saved.get(0).get("operationdesc"),
						saved.get(0).get("outsupplier"), saved.get(0).get("beginworkbf"), saved.get(0).get("warehouseid")));
		assertEquals(Arrays.asList("1", "10", 1L, "first"), Arrays.asList(saved.get(1).get("processseq"),
				saved.get(1).get("oprno"), saved.get(1).get("oprworkcenter"), saved.get(1).get("operationdesc")));
		assertNull(saved.get(2).get("operationdesc"));

		// For a stock bill in status B, updateManuStock still copies the operation data but leaves
		// the warehouse empty.
		DynamicObject issued = stock(org, orderEntry("pom_mftorder", org, null, "1"), null, null);
		set(issued, "billstatus", "B");
		set(issued.getDynamicObjectCollection("stockentry").addNew(), "cansendqty", BigDecimal.ONE, "processseq", "2",
				"oprno", "20", "materialid", material);
		save(issued);
		Map<Long, DynamicObject> plans = new HashMap<>(16);
		Long issuedEntryId = (Long) issued.getDynamicObject("orderentryid").getPkValue();
		plans.put(issuedEntryId, plan);
		CheckManuOrderUtil.updateManuStock("pom_mftstock", plans, Collections.singleton(issuedEntryId));
		DynamicObject savedIssued = load(issued).getDynamicObjectCollection("stockentry").get(0);
		assertEquals("second", savedIssued.get("operationdesc"));
		assertNull(savedIssued.get("warehouseid"));
	}

	/**
	 * The app parameter map is empty until ismanuftech is saved for the org. isOutBill holds only
	 * for business type 408 with the procedure flag set, and null gives false.
	 */
	@Test
	void appParametersAndOutsourcingBills() {
		Long orgId = (Long) org.getPkValue();
		assertTrue(CheckManuOrderUtil.getPmAppParameterMap(orgId).isEmpty());
		SystemParamServiceHelper.saveAppParameter(new AppParam("064+TL0DU6T9", orgId, 0L),
				Collections.singletonMap("ismanuftech", true));
		assertEquals(true, CheckManuOrderUtil.getPmAppParameterMap(orgId).get("ismanuftech"));

		assertTrue(CheckManuOrderUtil.isOutBill(tranType("408", true), null));
		assertFalse(CheckManuOrderUtil.isOutBill(tranType("408", false), null));
		assertFalse(CheckManuOrderUtil.isOutBill(tranType("401", true), null));
		assertFalse(CheckManuOrderUtil.isOutBill(null, null));
	}
}
