/*
 * Test helpers that build base data through the platform's save and load helpers. obj and set take
 * alternating field names and values, and save persists an object and returns that same object.
 * mft, bom, entry, tran, orderEntry and stock build the records a BOM expansion test needs. The
 * static block saves the application record once when the class is first used, so
 * setBomExpandConfig can store a parameter for an org under that application id. bom and stock
 * return unsaved objects.
 */
package kd.bd.mpdm.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Small shared data for the tests, fed into the host stand-in. Every call makes new objects with
 * new ids, so tests do not see each other's data.
 */
public final class Fixtures {

	/**
	 * Id of the application record saved in the static block, also used as the application part of
	 * the parameter key.
	 */
	public static final String PDM_APP_ID = "PDM-APP";

	static {
		save("bos_devportal_bizapp", "id", PDM_APP_ID, "number", "pdm", "orgfunc", "05");
	}

	private Fixtures() {
	}

	public static DynamicObject obj(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		return set(obj, values);
	}

	public static DynamicObject set(DynamicObject obj, Object... values) {
		// Names sit at even positions and values at odd ones; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	public static DynamicObject save(String entity, Object... values) {
		return save(obj(entity, values));
	}

	public static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	public static DynamicObject load(DynamicObject obj) {
		// Reads the record back by its primary key and the object's entity name.
		return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
	}

	public static Date day(String text) {
		try {
			// A new SimpleDateFormat on each call means that class, which is not thread-safe, is
			// never shared; parse errors become IllegalArgumentException.
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static DynamicObject org(String name) {
		return save("bos_org", "number", name, "name", name);
	}

	public static void setBomExpandConfig(DynamicObject org, boolean on) {
		Map<String, Object> params = Collections.singletonMap("bomexpandconfig", on);
		// The parameter is keyed by the application id and the org's id.
		SystemParamServiceHelper.saveAppParameter(new AppParam(PDM_APP_ID, (Long) org.getPkValue(), 0L), params);
	}

	/** A material with its production info in the org, usable (enabled, status C); returns the info. */
	public static DynamicObject mft(DynamicObject org, String number, Object... values) {
		// Each call saves a new unit as well as a new material, so units are not shared between
		// materials.
		DynamicObject unit = save("bd_measureunits", "number", "pcs", "name", "pcs");
		DynamicObject material = save("bd_material", "number", number, "name", number + "-name", "baseunit", unit);
		DynamicObject mftInfo = obj("bd_materialmftinfo", "masterid", material, "createorg", org, "enable", true,
				"status", "C");
		// Extra values are set after the defaults, so they can override enable or status before
		// the save.
		return save(set(mftInfo, values));
	}

	/** An unsaved BOM of the product; add entries with entry(), then save it. */
	public static DynamicObject bom(DynamicObject product, String purpose) {
		// Each call saves a new BOM type whose number and purpose are both the given code.
		DynamicObject type = save("pdm_bomtype", "number", purpose, "purpose", purpose);
		return obj("pdm_mftbom", "number", "BOM-" + product.getDynamicObject("masterid").getString("number"), "material",
				product, "type", type);
	}

	public static DynamicObject entry(DynamicObject bom, DynamicObject component, int numerator, Object... values) {
		DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
		set(entry, "entrymaterial", component, "entryqtytype", "A", "entryqtynumerator", BigDecimal.valueOf(numerator),
				"entryqtydenominator", BigDecimal.ONE);
		// Extra values are applied after the defaults (type A, fraction numerator/1) and can
		// override them.
		return set(entry, values);
	}

	public static DynamicObject tran(boolean isconsiderloss, String materialsource, Object... values) {
		// Each call saves a new business type and links it as transactiontype.
		DynamicObject bizType = save("bd_biztype", "number", "401");
		DynamicObject tran = obj("mpdm_transactproduct", "number", "T", "transactiontype", bizType, "isprocedure", false,
				"isconsiderloss", isconsiderloss, "materialsource", materialsource);
		return save(set(tran, values));
	}

	/** A saved manufacturing order of the org with one entry (plan 2026-12-01 to 2026-12-10); returns the entry. */
	public static DynamicObject orderEntry(String entity, DynamicObject org, DynamicObject bom, String qty,
			Object... values) {
		// The bill number is built from the entity name, so orders of the same entity share a
		// number.
		DynamicObject order = obj(entity, "billno", "MO-" + entity, "billstatus", "C", "org", org);
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		set(entry, "pid", 0L, "qty", new BigDecimal(qty), "baseqty", new BigDecimal(qty), "bomid", bom, "expendbomtime",
				day("2026-12-01"), "planbegintime", day("2026-12-01"), "planendtime", day("2026-12-10"), "bizstatus",
				"A", "planstatus", "C", "taskstatus", "A");
		set(entry, values);
		// Caller values were set after the defaults, so they can replace quantities, dates or
		// statuses before this save.
		save(order);
		// Returns the entry, not the order; the order is reachable as the entry's parent.
		return entry;
	}

	public static DynamicObject stock(DynamicObject org, DynamicObject orderEntry, DynamicObject product,
			Object transactionType) {
		// The stock is not saved.
		return obj("pom_mftstock", "billno", "MS", "org", org, "billstatus", "A", "orderentryid", orderEntry,
				"productid", product, "transactiontypeid", transactionType);
	}
}
