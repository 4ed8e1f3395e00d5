/*
 * Builds a small data set through the platform save helpers and runs the BOM expansion on it. The
 * data is one org, a unit, a warehouse, four materials with production info, a bicycle BOM with
 * frame and wheel entries, a frame BOM with a tube entry, a transaction type, and a saved order
 * with one entry for 10 bicycles. Each record is saved before the objects that refer to it are
 * built. A component list header that points at the order entry, the product and the transaction
 * type is wrapped in OrderBaseData and passed with the list to
 * CreateStockByBomUtils.expandBomStocks. Afterwards the stockentry rows on that same header are
 * printed, followed by any error text recorded for the order entry.
 */
package example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Feeds the host stand-in with one org, a two-level BOM and a manufacturing order, expands the
 * order's BOM into a new component list and prints its entries.
 */
public class ExpandBomExample {

	public static void main(String[] args) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		DynamicObject org = save("bos_org", "number", "1001", "name", "Plant 1001");
		// The application record is saved under the fixed id PDM-APP, the same id Fixtures uses
		// when it stores app parameters.
		save("bos_devportal_bizapp", "id", "PDM-APP", "number", "pdm", "orgfunc", "05");
		DynamicObject pcs = save("bd_measureunits", "number", "pcs", "name", "Piece");
		DynamicObject store = save("bd_warehouse", "number", "WH01", "name", "Main store");
		DynamicObject product = material(org, "P-100", "Bicycle", pcs, store);
		DynamicObject frame = material(org, "S-200", "Frame", pcs, store);
		// The wheel gets no default warehouse, so a wheel row prints "-" unless a warehouse is set
		// from elsewhere.
		DynamicObject wheel = material(org, "C-300", "Wheel", pcs, null);
		DynamicObject tube = material(org, "C-400", "Steel tube", pcs, store);
		DynamicObject bomType = save("pdm_bomtype", "number", "STD", "purpose", "A");
		DynamicObject bikeBom = bom("BOM-P-100", product, bomType);
		// The bicycle BOM needs one frame with lead time 0 and two wheels with lead time 3 per
		// bicycle; bomEntry gives each entry a scrap rate of 5.
		bomEntry(bikeBom, frame, 1, 0);
		bomEntry(bikeBom, wheel, 2, 3);
		SaveServiceHelper.save(new DynamicObject[] { bikeBom });
		// The frame has its own BOM of three steel tubes, which makes the product structure two
		// levels deep.
		DynamicObject frameBom = bom("BOM-S-200", frame, bomType);
		bomEntry(frameBom, tube, 3, 1);
		SaveServiceHelper.save(new DynamicObject[] { frameBom });
		// The transaction type turns loss on (isconsiderloss true), so demand quantities can
		// exceed standard quantities.
		DynamicObject tranType = save("mpdm_transactproduct", "number", "MO01", "isprocedure", false,
				"isconsiderloss", true, "materialsource", "A");

		DynamicObject order = obj("pom_mftorder", "billno", "MO-0001", "billstatus", "C", "org", org);
		// The entry is added before the order is saved; the stock header below refers to this
		// entry object, and getErr at the end looks errors up by its primary key.
		DynamicObject orderEntry = order.getDynamicObjectCollection("treeentryentity").addNew();
		orderEntry.set("pid", 0L);
		// For example, MPDMMftGenStocksUtils.getStandQty gives a row of quantity type A with
		// fraction 2/1, like the wheel entry, 10 × 2 ÷ 1 = 20.
		orderEntry.set("qty", new BigDecimal("10"));
		orderEntry.set("bomid", bikeBom);
		// ConfigBomToStockUtils.getConfigBomParam uses expendbomtime as the BOM search date.
		orderEntry.set("expendbomtime", day.parse("2026-12-01"));
		orderEntry.set("planbegintime", day.parse("2026-12-01"));
		orderEntry.set("planendtime", day.parse("2026-12-10"));
		SaveServiceHelper.save(new DynamicObject[] { order });
		// The stock header is built but never saved; the printout reads this same in-memory
		// object.
		DynamicObject stock = obj("pom_mftstock", "billno", "MS-0001", "org", org, "billstatus", "A",
				"orderentryid", orderEntry, "productid", product, "transactiontypeid", tranType);

		List<DynamicObject> stocks = Collections.singletonList(stock);
		// OrderBaseData indexes the order entry at construction from the stock's orderentryid, so
		// the stock must already refer to the order entry object.
		OrderBaseData baseData = new OrderBaseData(stocks);
		CreateStockByBomUtils.expandBomStocks(stocks, baseData);

		System.out.println("Component list " + stock.getString("billno") + " of order " + order.getString("billno"));
		for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
			DynamicObject warehouse = entry.getDynamicObject("warehouseid");
			// Each row's material is production info, and the number is read through its masterid.
			// Trailing zeros are stripped, so a scale-10 quantity such as 20.0000000000 prints as
			// 20.
			System.out.printf("entry %d: %s standqty %s demandqty %s demanddate %s warehouse %s parent entry %d%n",
					entry.getPkValue(),
					entry.getDynamicObject("materialid").getDynamicObject("masterid").getString("number"),
					entry.getBigDecimal("standqty").stripTrailingZeros().toPlainString(),
					entry.getBigDecimal("demandqty").stripTrailingZeros().toPlainString(),
					day.format(entry.getDate("demanddate")), warehouse == null ? "-" : warehouse.getString("number"),
					entry.getLong("pstockentryid"));
		}
		// Errors are kept per order entry id; null means that nothing was recorded.
		String err = baseData.getErr((Long) orderEntry.getPkValue());
		System.out.println("errors: " + (err == null ? "none" : err));
	}

	private static DynamicObject material(DynamicObject org, String number, String name, DynamicObject unit,
			DynamicObject warehouse) {
		// Returns the production info record rather than the bd_material record, so BOM entries
		// and rows refer to materials through their production info.
		DynamicObject material = save("bd_material", "number", number, "name", name, "baseunit", unit);
		return save("bd_materialmftinfo", "masterid", material, "createorg", org, "enable", true, "status", "C",
				"warehouse", warehouse);
	}

	private static DynamicObject bom(String number, DynamicObject materialmftInfo, DynamicObject bomType) {
		return obj("pdm_mftbom", "number", number, "material", materialmftInfo, "type", bomType);
	}

	private static void bomEntry(DynamicObject bom, DynamicObject materialmftInfo, int numerator, int leadTime) {
		// Each entry uses quantity type A with fraction numerator/1, scrap rate 5 (a percent,
		// since getDemandQty divides it by 100) and the given lead time. The entry is only added
		// to the collection; it is saved when the caller saves the BOM.
		DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
		entry.set("entrymaterial", materialmftInfo);
		entry.set("entryqtytype", "A");
		entry.set("entryqtynumerator", BigDecimal.valueOf(numerator));
		entry.set("entryqtydenominator", BigDecimal.ONE);
		entry.set("entryscraprate", new BigDecimal("5"));
		entry.set("entryleadtime", BigDecimal.valueOf(leadTime));
	}

	private static DynamicObject obj(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// Field names sit at even positions and values at odd ones; an odd count throws
		// ArrayIndexOutOfBoundsException at values[i + 1].
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		return obj;
	}

	private static DynamicObject save(String entity, Object... values) {
		// Same as obj but saved at once; the object passed to save is the one returned.
		DynamicObject obj = obj(entity, values);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}
}
