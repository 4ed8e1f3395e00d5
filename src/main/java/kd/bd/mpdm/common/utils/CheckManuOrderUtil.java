/*
 * Checks and changes the operation status of process plans (rows of "oprentryentity") and keeps
 * the linked manufacturing order rows ("treeentryentity") in step. A status change first validates
 * the order row's business or plan status. It then checks the operation's current status against
 * the operate key, writes the new status, and may recompute the order row's task status and start
 * time. Changed order row ids go to a distributed cache. Other helpers copy operation data onto
 * material stock bill rows. Batch overloads preload orders keyed by row id and save all changed
 * bills in one update, while the single-bill overloads query and save as they go.
 */
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Has no fields, so every helper works only on its arguments, the bills it loads and the platform
 * services it calls.
 */
public class CheckManuOrderUtil {
	/**
	 * 校验工序计划关联的工单分录的业务状态或计划状态
	 */
	public static StringBuffer checkManuOrderEntryStatus(String entityName, String checkType,String operationName,Object pk,String orderName) {
		// Appends one message per failing check to a single buffer. An empty buffer on return
		// means the order row passed. The row key in pk selects which rows of the loaded orders
		// are checked.
		StringBuffer errors = new StringBuffer();
		QFilter filter = new QFilter("treeentryentity.id", "=", pk);
		QFilter[] filters = new QFilter[] { filter };
		ORM orm = ORM.create();
		// Loads the orders owning the row with only the ids, bill number and the two status
		// columns the checks read, ordered by id.
		DynamicObjectCollection orderCol = orm.query(entityName, "id,billno,treeentryentity.id,treeentryentity.planstatus,treeentryentity.bizstatus", filters,"id");
		// If no order holds the row, it was removed, so only the deleted-row message is returned
		// and no status is checked.
		if(orderCol.size() == 0) {
			errors.append(String.format(ResManager.loadKDString("工序计划对应%1$s分录已被删除。","CheckManuOrderUtil_25","bd-mpdm-common",new Object[0]),orderName));
			return errors;
		}
		for(int i=0;i<orderCol.size();i++) {
			DynamicObject obj = orderCol.get(i);
			// Rows are matched by key with equals, so pk must have the same type as the row key
			// value, or nothing matches and the buffer stays empty.
			for(int j=0;j<obj.getDynamicObjectCollection("treeentryentity").size();j++) {
				DynamicObject manuEntryObj = obj.getDynamicObjectCollection("treeentryentity").get(j);
				if(pk.equals(manuEntryObj.getPkValue())) {
					// "checkTaskStatus" rejects an order row whose business status is B, C or D
					// (suspended, closed or settled, per the messages). Any other status passes
					// without a message.
					if("checkTaskStatus".equals(checkType)) {
						if("B".equals(manuEntryObj.getString("bizstatus"))) {
							String  info = String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为挂起,不可以改变工序状态。","CheckManuOrderUtil_21","bd-mpdm-common",new Object[0]), orderName,obj.get("billno"))+"\n";
							errors.append(info);
						}else if("C".equals(manuEntryObj.getString("bizstatus"))){
							String  info = String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为关闭,不可以改变工序状态。","CheckManuOrderUtil_22","bd-mpdm-common",new Object[0]), orderName,obj.get("billno"))+"\n";
							errors.append(info);
						}else if("D".equals(manuEntryObj.getString("bizstatus"))){
							String  info = String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为结案,不可以改变工序状态。","CheckManuOrderUtil_23","bd-mpdm-common",new Object[0]), orderName,obj.get("billno"))+"\n";
							errors.append(info);
						}
					}else if("checkBizStatus".equals(checkType)) {
						if(!"C".equals(manuEntryObj.getString("planstatus"))) {
							String  info = String.format(ResManager.loadKDString("%1$s[%2$s]行计划状态不为下达,不允许%3$s。","CheckManuOrderUtil_24","bd-mpdm-common",new Object[0]), orderName,obj.get("billno"),operationName)+"\n";
							errors.append(info);
						}
					}
					// Stops scanning this order's rows once the matching row is handled; the outer
					// loop still visits later orders.
					break;
				}
			}
		}
		return errors;
	}
	
	public static void updateManuOrderEntryStatus2(String orderType,String status,String operateKey,Set<Object> entryPks,DynamicObject[] technicsBills) {
		// Loads every order owning at least one of the given rows. The selected columns include
		// the inward quantities that getTaskStatus reads for opening bills.
		QFilter filter = new QFilter("treeentryentity.id","in", entryPks);
		// Collects ids of rows moved to a started state and of rows reset to not started; both
		// sets are published to the distributed cache after saving.
		Set<Long> beginWorkOrderEntryIds = new HashSet<Long>(16);
		Set<Long> unBeginWorkOrderEntryIds = new HashSet<Long>(16);
		// One timestamp is shared by every row started in this call.
		Date date = new Date();
		
		DynamicObject mftOrders[] = BusinessDataServiceHelper.load(orderType, "org,isinitbill,id,pid,taskstatus,producttype,startworktime,quainwaqty,unquainwaqty,scrinwaqty,baseqty", new QFilter[] { filter });

		// Cost start dates are fetched once up front for the orgs of all opening orders, not once
		// per row.
		Map<Long, Date> costSubOneDateMap = getCostSubOneDateMap(mftOrders);
		for (int i = 0; i < mftOrders.length; i++) {
			// isinitbill is true only when the order type has that property and it is set, so
			// types without it always take the normal path.
			boolean isinitbill = mftOrders[i].containsProperty("isinitbill") && mftOrders[i].getBoolean("isinitbill");
			
			Long orgID = MpdmDyObjUtils.getDyObjId(mftOrders[i].get("org"));
			
			for (int j = 0; j < mftOrders[i].getDynamicObjectCollection("treeentryentity").size(); j++) {
				DynamicObject entryObj = mftOrders[i].getDynamicObjectCollection("treeentryentity").get(j);
				// Child rows are those whose pid text equals this row's key. They receive the same
				// task status and start time as their parent. The scan runs for every row, changed
				// or not.
				List<DynamicObject> subEntryObjs = new ArrayList<DynamicObject>();
				for (int k = 0; k < mftOrders[i].getDynamicObjectCollection("treeentryentity").size(); k++) {
					if (entryObj.getPkValue().toString().equals(
							mftOrders[i].getDynamicObjectCollection("treeentryentity").get(k).get("pid").toString())) {
						subEntryObjs.add(mftOrders[i].getDynamicObjectCollection("treeentryentity").get(k));
					}
				}
				// Only rows whose key is in entryPks are changed; the other rows of the same order
				// are saved as they were loaded.
				for (Object pk : entryPks) {
					if (pk.equals(entryObj.getPkValue())) {
						// The order row counts as started only when the operate key contains
						// "start" with status E, or "finish" with status F, and its task status is
						// not already B, C or D. Example: finishing an operation (status F) on a
						// row still at A sets the row to B, so finishing also marks the row as
						// begun.
						boolean start = operateKey.contains("start") && ("E".equals(status) && 
								!"B".equals(entryObj.getString("taskstatus"))
								&& !"C".equals(entryObj.getString("taskstatus"))
								&& !"D".equals(entryObj.getString("taskstatus")));
						boolean finish = operateKey.contains("finish") && ("F".equals(status) && 
								!"B".equals(entryObj.getString("taskstatus"))
								&& !"C".equals(entryObj.getString("taskstatus"))
								&& !"D".equals(entryObj.getString("taskstatus")));
						if(start || finish){
							String taskStatus = "B";
							Date startDate = date;
							// For opening bills, the start time comes from the cost calendar and
							// the task status from the inward quantities, instead of the current
							// time and B.
							if(isinitbill) {
								// 期初单据：实际开工日期取成本起始日期前一天，任务状态按入库数量确定
								startDate = costSubOneDateMap.get(orgID);
								// An org with no entry in the cost date map falls back to the
								// current time.
								if(startDate==null) {
									startDate = new Date();
								}
								taskStatus = getTaskStatus(entryObj);
							}
							entryObj.set("taskstatus", taskStatus);
							entryObj.set("startworktime", startDate);
							updateSubEntryObjs(subEntryObjs, taskStatus,startDate);
							// The row is recorded as started even if it already had a start time,
							// because the condition above only looks at task status.
							beginWorkOrderEntryIds.add(entryObj.getLong("id"));
						}
						// Undoing release, plan or confirm resets the row only if the linked
						// process plan has no operation still at E, F or G.
						if (operateKey.contains("unrelease") || operateKey.contains("unplan") || operateKey.contains("unconfirm")) {
							for (int k = 0; k < technicsBills.length; k++) {
								// Plans are linked through their mftentryseq key. The status list
								// is rebuilt for each linked plan, so each plan is judged on its
								// own operation rows.
								if (entryObj.getPkValue().equals(technicsBills[k].getDynamicObject("mftentryseq").getPkValue())) {
									DynamicObjectCollection dynamicObjectCollection = technicsBills[k].getDynamicObjectCollection("oprentryentity");
									List<String> oprStatusList = dynamicObjectCollection.stream()
											.map(x -> x.getString("oprstatus")).collect(Collectors.toList());
									if (!oprStatusList.contains("E") && !oprStatusList.contains("F") && !oprStatusList.contains("G")) {
										// A reset clears the start time on the row and on its
										// child rows.
										entryObj.set("taskstatus", "A");
										entryObj.set("startworktime", null);
										updateSubEntryObjs(subEntryObjs, "A", null);
										unBeginWorkOrderEntryIds.add(entryObj.getLong("id"));
									}
								}
							}
						}
						
					}
				}
			}
		}
		// All loaded orders are saved in one call, including orders where no row changed.
		SaveServiceHelper.save(mftOrders);
		String accountId = RequestContext.get().getAccountId();
		// The cache region name is built from the account id, so each account keeps its own lists.
		String cacheKey = accountId + "bd-mpdm-technicstplop";
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
		// Each id set is written as JSON array text, and only when it is non-empty, so a value
		// left under that key earlier stays when this call changed nothing of that kind.
		if (!beginWorkOrderEntryIds.isEmpty()) {
			String beginWorkOrderEntryIdsStr = JSONObject.toJSON(beginWorkOrderEntryIds).toString();
			cache.put("beginWorkOrderEntryIds", beginWorkOrderEntryIdsStr);
		}
		if (!unBeginWorkOrderEntryIds.isEmpty()) {
			String unBeginWorkOrderEntryIdsStr = JSONObject.toJSON(unBeginWorkOrderEntryIds).toString();
			cache.put("unBeginWorkOrderEntryIds", unBeginWorkOrderEntryIdsStr);
		}
	}
	
	/**
	 * 工序计划设置汇总状态
	 */
	public static void changeMftOrderManuftechstatus(String entityName,String status,Object pkvalue) {
		QFilter qFilter = new QFilter("treeentryentity.id", "=", pkvalue);
		// Loads only the first order holding the row, with the columns from selectField.
		DynamicObject order = BusinessDataServiceHelper.loadSingle(entityName,selectField(), new QFilter[] { qFilter });
		if (order != null) {
			for ( DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
				// Only the row with this key gets the new manufacturing-technics status; the order
				// is updated and the scan ends at the first match. If no order holds the row,
				// nothing is written.
				if (entry.getPkValue().equals(pkvalue)) {
					entry.set("manftechstatus", status);
					SaveServiceHelper.update(order);
					break;
				}
			 }
		}		
	}
	
	private static String selectField() {
		// Builds
		// "id,treeentryentity.id,treeentryentity.manftechstatus,treeentryentity.planbegintime,treeentryentity.planendtime",
		// shared by both manftechstatus helpers.
		StringBuilder selField = new StringBuilder();
		selField.append("id");
		selField.append(',').append("treeentryentity").append(".id");
		selField.append(',').append("treeentryentity").append('.').append("manftechstatus");
		selField.append(',').append("treeentryentity").append('.').append("planbegintime");
		selField.append(',').append("treeentryentity").append('.').append("planendtime");
		return selField.toString();
	}
	
	/**
	 * 按工序计划更新关联工单分录的备料单工序信息
	 * @param entityName
	 * @param load
	 * @param pkvalue 关联工单分录ID
	 */
	public static void updateMftStock(String entityName,DynamicObject load,Object pkvalue) {
		// Stock bills are linked to the order row through orderentryid; only one bill is loaded.
		QFilter qfilter = new QFilter("orderentryid", "=", pkvalue);
		String selectProperties = "id,org,billstatus,orderentryid,stockentry,"
				+ "stockentry.cansendqty,"
				+ "stockentry.isbackflush,"
				+ "stockentry.oprworkcenter,"
				+ "stockentry.warehouseid,"
				+ "stockentry.location,"
				+ "stockentry.processseq,"
				+ "stockentry.oprno,"
				+ "stockentry.machiningtype,"
				+ "stockentry.outsupplier,"
				+ "stockentry.workprocedureid,"
				+ "stockentry.workstation,"
				+ "stockentry.operationdesc";
		// beginworkbf is selected only for "pom_mftstock", since updateMftStockEntry writes it
		// when the plan is "sfc_manftech".
		if ("pom_mftstock".equals(entityName)) {
			selectProperties += ",stockentry.beginworkbf"; 
		}
		DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(entityName, selectProperties,new QFilter[] { qfilter });

		// If no stock bill exists for the order row, there is nothing to update.
		if (stockBill == null) {
			return;
		}
		
		DynamicObject mtfOrg = stockBill.getDynamicObject("org");
		DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
		// Every stock row is refreshed from the process plan in load. Warehouse filling is
		// delegated per row, only while the bill is in status A.
		for (int i=0;i <entryCol.size();i++) {
			DynamicObject stockBillEntry = entryCol.get(i);
			updateMftStockEntry(stockBillEntry, load);
			//单据状态为A时才自动填入仓库、库位
			if ("A".equals(stockBill.getString("billstatus"))) {
				MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
			} 
		}
		SaveServiceHelper.update(stockBill);
	}

	/**
	 * Copies operation data from a process plan's operation rows onto one stock row, matching on
	 * operation sequence and number, with the operation numbered "10" under parent "1" as
	 * fallback.
	 */
	private static void updateMftStockEntry(DynamicObject stockBillEntry, DynamicObject load) {
		String name = load.getDataEntityType().getName();
		DynamicObjectCollection workPlanEntrys = load.getDynamicObjectCollection("oprentryentity");
		boolean matched = false;
		DynamicObject firstWorkPlanEntry = null;
		
		// cansendqty must not be null here. Rows whose dispatchable quantity is zero or negative
		// are left untouched.
		BigDecimal cansendqty = stockBillEntry.getBigDecimal("cansendqty");
		//	可派数量>0 更新工序任务单工序信息
		if (cansendqty.compareTo(BigDecimal.ZERO) > 0) {
			for (DynamicObject workPlanEntry : workPlanEntrys) {
				String seqStr = stockBillEntry.getString("processseq");
				// NumberUtils.toInt returns 0 for null or non-numeric text, so a blank processseq
				// only matches operation rows whose oprparent also parses to 0.
				int seqInt = NumberUtils.toInt(seqStr);
				//工序任务分录的父工序行号=任务单工序行号 and 工序任务分录的工序号=任务单的工序号
				//如果存在则更新任务单工序行号和工序号，否则取父工序行号为1、工序号为10的那行
				if(NumberUtils.toInt(workPlanEntry.getString("oprparent")) == seqInt && StringUtils.equals(workPlanEntry.getString("oprno"), stockBillEntry.getString("oprno"))) {
					matched = true;
					stockBillEntry.set("oprno",workPlanEntry.get("oprno"));
					stockBillEntry.set("processseq",workPlanEntry.get("oprparent"));
					// On a match, work center and workstation are filled only when empty, so
					// values already on the stock row are kept.
					if (stockBillEntry.get("oprworkcenter") == null) {
						stockBillEntry.set("oprworkcenter",workPlanEntry.get("oprworkcenter"));
					}
					stockBillEntry.set("machiningtype",workPlanEntry.get("machiningtype"));
					stockBillEntry.set("outsupplier",workPlanEntry.get("supplier"));
					stockBillEntry.set("workprocedureid",workPlanEntry.get("oproperation"));
					if (stockBillEntry.get("workstation") == null) {
						stockBillEntry.set("workstation",workPlanEntry.get("workstation"));
					}
					stockBillEntry.set("operationdesc",workPlanEntry.get("oprdescription"));
					// beginworkbf is copied only when the process plan entity is "sfc_manftech".
					if ("sfc_manftech".equals(name)) {
						stockBillEntry.set("beginworkbf",workPlanEntry.get("beginworkbf"));
					}
				}else if(StringUtils.equals(workPlanEntry.getString("oprparent"),"1") && StringUtils.equals(workPlanEntry.getString("oprno"),"10")) {
					firstWorkPlanEntry = workPlanEntry;
				}
				
				
				
			}
			// The fallback overwrites work center and workstation even when set, and never copies
			// beginworkbf, unlike the matched path.
			if (!matched && firstWorkPlanEntry != null) {
				stockBillEntry.set("oprno",firstWorkPlanEntry.get("oprno"));
				stockBillEntry.set("processseq",firstWorkPlanEntry.get("oprparent"));
				stockBillEntry.set("oprworkcenter",firstWorkPlanEntry.get("oprworkcenter"));
				stockBillEntry.set("machiningtype",firstWorkPlanEntry.get("machiningtype"));
				stockBillEntry.set("outsupplier",firstWorkPlanEntry.get("supplier"));
				stockBillEntry.set("workprocedureid",firstWorkPlanEntry.get("oproperation"));
				stockBillEntry.set("workstation",firstWorkPlanEntry.get("workstation"));
				stockBillEntry.set("operationdesc",firstWorkPlanEntry.get("oprdescription"));
			}
		}
	}
	
	public static Map<String, Object> getPmAppParameterMap(Long orgId) {
		// Reads the application parameters for the given org through the platform parameter cache;
		// the application id and the 0L are passed as they stand.
		AppParam appParam = new AppParam("064+TL0DU6T9", orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}
	
	
	/**
	 * 维护状态
	 */
	public static List<String> changeEntryStatus(String entityName, String status,boolean cancel,String operateKey, Object object,
			DynamicObject technicsBill, DynamicObjectCollection entryCol,String orderName) {
		// Each matched operation row of this one plan either adds an error or is saved at once.
		// The first saved row ends the scan.
		List<String> errors = new ArrayList<>();
		
		for (int j = 0; j < entryCol.size(); j++) {
			if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName())) {
				if ("1002".equals(entryCol.get(j).getString("machiningtype"))) {
				}
			}
			// Rows are matched by key text, so object may be of any type whose toString equals the
			// row key text.
			if (object.toString().equals(entryCol.get(j).getPkValue().toString())) {
				StringBuffer error = new StringBuffer();
				// An empty status means void or unvoid: cancel is the new oprinvalid value. It is
				// written only for rows in A, B or C whose flag differs, and the method returns
				// after the first matched row without any other check.
				if ("".equals(status)) {
					//作废/作废取消
					String oldStatus = entryCol.get(j).getString("oprstatus");
					ArrayList<String> allowedStatus = new ArrayList<>(
							Arrays.asList(new String[] { "A", "B", "C" }));
					if (allowedStatus.contains(oldStatus)) {
						if (entryCol.get(j).getBoolean("oprinvalid") && !cancel
								|| !entryCol.get(j).getBoolean("oprinvalid") && cancel) {
							entryCol.get(j).set("oprinvalid", cancel);
							SaveServiceHelper.save(new DynamicObject[] { technicsBill });
						}
					}
					return errors;
				}
				
				Boolean isoutbill = false;
				// The business type is reloaded by key to read its number. A type numbered "408"
				// with isprocedure set skips the order row task status check and does not push a
				// task status to the order later.
				DynamicObject transaction = technicsBill.getDynamicObject("transactiontype").getDynamicObject("transactiontype");
				transaction = BusinessDataServiceHelper.loadSingle(transaction.getPkValue(), "bd_biztype");
				// 若业务类型内编码为408且选中工序倒冲，不需要校验任务状态
				if ("408".equals(transaction.getString("number"))
						&& technicsBill.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
					isoutbill = true;
				}else {
					//判断工序计划关联生产工单分录是否为挂起/结案/关闭
					error = checkManuOrderEntryStatus(entityName,"checkTaskStatus","", technicsBill.getDynamicObject("mftentryseq").getPkValue(),orderName);
					// A failing order row check is recorded and the row is skipped, so the
					// remaining matched rows are still checked.
					if (error.length() > 0) {
						errors.add(error.toString());
						continue;
					}
				}
				// A bill whose billstatus is not C (not audited, per the message) ends the call at
				// once with the errors so far; later rows are not examined.
				if (!"C".equals(technicsBill.getString("billstatus"))) {
					errors.add(String.format(ResManager.loadKDString("工序计划[%1$s]未审核。","CheckManuOrderUtil_26","bd-mpdm-common",new Object[0]), technicsBill.getString("billno")));
					return errors;
				}
				// A voided row cannot change status; it is reported and skipped.
				if (entryCol.get(j).getBoolean("oprinvalid")) {
					String format = String.format(
							ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]已作废。","CheckManuOrderUtil_6","bd-mpdm-common",new Object[0]), 
							new Object[] { technicsBill.getString("billno"),
									entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno")});
					errors.add(format);
					continue;
				}
				// Each operate key allows a fixed set of current statuses, named in its message. A
				// key not listed skips this check, and the status is written directly.
				String oldStatus = entryCol.get(j).getString("oprstatus");
				String format;
				switch (operateKey) {
				case "donothing_confirm":
					ArrayList<String> allowedStatus = new ArrayList<>(
							Arrays.asList(new String[] { "A", "B" }));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[创建]或[计划]。","CheckManuOrderUtil_7","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					
					break;
				case "donothing_release":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "A", "B", "C" }));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划]或[计划确认]。","CheckManuOrderUtil_8","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					// Release, start, finish and close also require the order row to be released.
					// Their result replaces the buffer from the task check, which is empty at this
					// point.
					error = checkManuOrderEntryStatus(entityName,"checkBizStatus","",technicsBill.getDynamicObject("mftentryseq").getPkValue(),orderName);
					break;
				case "donothing_start":
					if (!"D".contains(oldStatus)) {
						format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]。","CheckManuOrderUtil_9","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					error = checkManuOrderEntryStatus(entityName,"checkBizStatus","",technicsBill.getDynamicObject("mftentryseq").getPkValue(),orderName);
					break;
				case "donothing_finish":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "D", "E" }));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]或[开工]。","CheckManuOrderUtil_10","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					error = checkManuOrderEntryStatus(entityName,"checkBizStatus","",technicsBill.getDynamicObject("mftentryseq").getPkValue(),orderName);
					break;
				case "donothing_closed":
					if (!"F".contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[完工]。","CheckManuOrderUtil_20","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					error = checkManuOrderEntryStatus(entityName,"checkBizStatus","",technicsBill.getDynamicObject("mftentryseq").getPkValue(),orderName);
					break;
				case "donothing_unplan":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { 
							"C", "D", "E" ,"F","G"}));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划确认][下达][开工][完工][关闭]。","CheckManuOrderUtil_11","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					}
					break;
				case "donothing_unrelease":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "E",
							"F","G"}));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[开工][完工][关闭]。","CheckManuOrderUtil_14","bd-mpdm-common",new Object[0]), 
								technicsBill.get("billno"), entryCol.get(j).get("oprparent"),   entryCol.get(j).get("oprno"));
						errors.add(format);
						continue;
					}
					break;
				case "donothing_unconfirm":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "D", "E",
							"F","G"}));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[下达][开工][完工][关闭]。","CheckManuOrderUtil_13","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					}
					break;
				case "donothing_unstart":
					allowedStatus = new ArrayList<>(Arrays.asList(new String[] { 
							"F","G"}));
					if (!allowedStatus.contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[完工][关闭]。","CheckManuOrderUtil_18",
								"bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					}
					break;
				case "donothing_unfinish":
					if (!"G".contains(oldStatus)) {
						format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[关闭]。","CheckManuOrderUtil_19","bd-mpdm-common",new Object[0]), 
								technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
								entryCol.get(j).getString("oprno"));
						errors.add(format);
						continue;
					} 
					break;
				}
				
				
				// error now holds either the task check from above (empty if it passed) or the
				// plan check from the switch.
				if (error.length() > 0) {
					errors.add(error.toString());
				} else {
					// The user id text from the request context is parsed to a long. Modifier and
					// modify time are stamped before the bill is updated.
					long userId = Long.parseLong(RequestContext.get().getUserId());
					technicsBill.set("modifier", userId);
					technicsBill.set("modifytime", new Date());
					entryCol.get(j).set("oprstatus", status);
					SaveServiceHelper.update(technicsBill);
					// Unless the plan is exempt, the linked order row is refreshed in the
					// "om_mftorder" type with this status and operate key.
					if (!isoutbill) {
						// 单据保存成功,更新工序计划关联的工单分录任务状态
						Set<Object> entryPks = new HashSet<>(1);
						entryPks.add(technicsBill.getDynamicObject("mftentryseq").getPkValue());
						DynamicObject[] technicsBills = new DynamicObject[]{technicsBill};
						updateManuOrderEntryStatus2("om_mftorder", status,operateKey,entryPks,technicsBills);
					}
					// Leaves the row loop after the first saved row, so later matched rows of the
					// bill keep their status.
					break;
				}
			}
		}
		return errors;
	}
	
	public static void changeOrderManuftechstatus(String entityName,String status,Set<Object> mftentryseqSet) {
		// A null or empty set returns at once without a query.
		if(mftentryseqSet==null || mftentryseqSet.size()<1) {
			return;
		}
		
		QFilter qFilter = new QFilter("treeentryentity.id", "in", mftentryseqSet);
		// Loads every order owning at least one of the rows, with the selectField columns.
		DynamicObject[] coll = BusinessDataServiceHelper.load(entityName,selectField(), new QFilter[] { qFilter });
		if(coll!=null && coll.length>0) {
			List<DynamicObject> updateList = new ArrayList<DynamicObject>(coll.length);
			for(DynamicObject order:coll) {
				boolean isupdate = false;
				for ( DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
					if (mftentryseqSet.contains(entry.getPkValue())) {
						entry.set("manftechstatus", status);
						isupdate = true;
					}
				 }
				// Only orders with a changed row are collected, and all of them are written in one
				// update call.
				if(isupdate) {
					updateList.add(order);
				}
			}
			if(updateList.size()>0) {
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
			}
		}
		
	}
	
	public static void updateManuStock(String entityName,Map<Long,DynamicObject> mftechMap,Set<Long> mftSeqIDSet) {
		// mftechMap must hold a process plan for the orderentryid key of every stock bill found,
		// because each stock row is given that plan directly.
		if(mftechMap==null || mftSeqIDSet==null || mftSeqIDSet.size()<1) {
			return;
		}
		QFilter qfilter = new QFilter("orderentryid", "in", mftSeqIDSet);
		StringBuilder sf = new StringBuilder();
		sf.append("id,org,number,orderentryid,stockentry");
		sf.append(",stockentry.cansendqty");
		sf.append(",").append("processseq");
		sf.append(",").append("oprno");
		sf.append(",").append("oprworkcenter");
		sf.append(",").append("machiningtype");
		sf.append(",").append("outsupplier");
		sf.append(",").append("workprocedureid");
		sf.append(",").append("workstation");
		sf.append(",").append("operationdesc");
		sf.append(",").append("warehouseid");
		sf.append(",").append("location");
		sf.append(",").append("billstatus");
		sf.append(",").append("stockentry.isbackflush");
		// Adds beginworkbf only for "pom_mftstock", the same rule as updateMftStock.
		if ("pom_mftstock".equals(entityName)) {
			sf.append(",").append("stockentry.beginworkbf"); 
		}
		
		String selectProperties = sf.toString();
		DynamicObject[] stockBills = BusinessDataServiceHelper.load(entityName, selectProperties,new QFilter[] { qfilter });

		if (stockBills!=null && stockBills.length>=1) {
			List<DynamicObject> updateStockColl = new ArrayList<DynamicObject>(stockBills.length);
			
			for(DynamicObject stockBill:stockBills) {
				
				DynamicObject mtfOrg = stockBill.getDynamicObject("org");
				DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
				for (int i=0;i <entryCol.size();i++) {
					DynamicObject stockBillEntry = entryCol.get(i);
					// All rows of the bill are refreshed from its plan before any warehouse
					// filling.
					updateMftStockEntry(stockBillEntry, mftechMap.get(stockBill.getDynamicObject("orderentryid").getPkValue()));
				}
				//单据状态为A时才自动填入仓库、库位
				if ("A".equals(stockBill.getString("billstatus"))) {
					for (int i=0;i <entryCol.size();i++) {
						DynamicObject stockBillEntry = entryCol.get(i);
						MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
					} 
				} 
				// Every loaded stock bill is updated in a single call, whether or not a row
				// changed.
				updateStockColl.add(stockBill);
			}
		SaveServiceHelper.update(updateStockColl.toArray(new DynamicObject[updateStockColl.size()]));
		}
	
	}
	
	
	public static List<String> changeEntryStatus(String entityName, String status,boolean cancel,String operateKey, List<Object> objects,
			DynamicObject[] technicsBills,String orderName) {
		if(technicsBills==null || technicsBills.length<1) {
			// With no bills, null is returned rather than an empty list, so callers must check for
			// null.
			return null;
		}
		// Each selected key is cast to String, so objects must hold strings. They are compared
		// with the text of the row keys.
		Set<String> objectSet = new HashSet<>(objects.size());
		for(Object object:objects) {
			objectSet.add((String)object);
		}
		
		List<String> errors = new ArrayList<>();
		Boolean isoutbill = false;
		// Passed as null, so isOutBill builds a new map on each call and keeps no result between
		// rows.
		Map<Object,Boolean> cacheMap = null;
		// The first pass only gathers order row ids: those needing the task check and those
		// needing the plan check. Each group is then loaded with one query.
		Set<Long> mftIDTaskSet = new HashSet<Long>(16);
		Set<Long> mftIDBizSet = new HashSet<Long>(16);
		
		for (DynamicObject technicsBill:technicsBills) {
			DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName())) {
						if ("1002".equals(entryCol.get(j).getString("machiningtype"))) {
						}
					}
					if (objectSet.contains(entryCol.get(j).getPkValue().toString())) {
						// Void or unvoid needs no order data, so such rows collect no ids.
						if("".equals(status)) {
							continue;
						}
						isoutbill = isOutBill(technicsBill.getDynamicObject("transactiontype"),cacheMap);
						if (!isoutbill) {
							mftIDTaskSet.add((Long)technicsBill.getDynamicObject("mftentryseq").getPkValue());

						}
						// Only non-voided rows under release, start, finish or close are collected
						// for the plan check, matching the switch below.
						if(!entryCol.get(j).getBoolean("oprinvalid") && (operateKey.equals("donothing_release") || operateKey.equals("donothing_start") || operateKey.equals("donothing_finish") || operateKey.equals("donothing_closed"))) {
							mftIDBizSet.add((Long)technicsBill.getDynamicObject("mftentryseq").getPkValue());
						}
					} 
				}
		}
		
		// Both maps stay null when nothing needs them. A lookup then passes null, and
		// checkManuOrderEntryStatus reports the order as deleted.
		Map<Long ,DynamicObject> orderTaskMap = null;
		Map<Long ,DynamicObject> orderBizMap =null;
		if(mftIDTaskSet!=null && mftIDTaskSet.size()>0) {
			orderTaskMap = getOrderObjByEntryId(mftIDTaskSet);
		}
		if(mftIDBizSet!=null && mftIDBizSet.size()>0) {
			orderBizMap = getOrderObjByEntryId(mftIDBizSet);
		}
		
		// One user id and one timestamp are stamped on every changed bill.
		long userId = RequestContext.get().getCurrUserId();
		Date curDate = new Date();
		// Changed bills are only collected here and written together after the loop.
		List<DynamicObject> updateList = new ArrayList<DynamicObject>(technicsBills.length);
		for (DynamicObject technicsBill:technicsBills) {
			DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
			for (int j = 0; j < entryCol.size(); j++) {
				if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName())) {
					if ("1002".equals(entryCol.get(j).getString("machiningtype"))) {
					}
				}
				if (objectSet.contains(entryCol.get(j).getPkValue().toString())) {
					StringBuffer error = new StringBuffer();
					Long mftentryseqID = (Long) technicsBill.getDynamicObject("mftentryseq").getPkValue();
					
					// Void and unvoid follow the same rule as the single-bill version, but the
					// bill is queued instead of saved. break ends this bill's row scan after the
					// first matched row.
					if ("".equals(status)) {
						//作废/作废取消
						String oldStatus = entryCol.get(j).getString("oprstatus");
						ArrayList<String> allowedStatus = new ArrayList<>(
								Arrays.asList(new String[] { "A", "B", "C" }));
						if (allowedStatus.contains(oldStatus)) {
							if (entryCol.get(j).getBoolean("oprinvalid") && !cancel
									|| !entryCol.get(j).getBoolean("oprinvalid") && cancel) {
								entryCol.get(j).set("oprinvalid", cancel);
								updateList.add(technicsBill);
							}
						}
						break;
					}
									
					isoutbill = isOutBill(technicsBill.getDynamicObject("transactiontype"),cacheMap);
					if (!isoutbill) {
						//判断工序计划关联生产工单分录是否为挂起/结案/关闭
						error = checkManuOrderEntryStatus("checkTaskStatus","","",(orderTaskMap==null?null:orderTaskMap.get(mftentryseqID)),mftentryseqID,orderName);
						if (error.length() > 0) {
							errors.add(error.toString());
							continue;
						}
					}
					// Returning here skips the final update, so nothing queued earlier in this
					// call is saved.
					if (!"C".equals(technicsBill.getString("billstatus"))) {
						errors.add(String.format(ResManager.loadKDString("工序计划[%s]未审核。","CheckManuOrderUtil_27","bd-mpdm-common",new Object[0]), technicsBill.getString("billno")));
						return errors;
					}
					if (entryCol.get(j).getBoolean("oprinvalid")) {
						String format = String.format(
								ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]已作废。","CheckManuOrderUtil_6","bd-mpdm-common",new Object[0]), 
								new Object[] { technicsBill.getString("billno"),
										entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno")});
						errors.add(format);
						continue;
					}
					String oldStatus = entryCol.get(j).getString("oprstatus");
					String format;
					switch (operateKey) {
					case "donothing_confirm":
						ArrayList<String> allowedStatus = new ArrayList<>(
								Arrays.asList(new String[] { "A", "B" }));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[创建]或[计划]。","CheckManuOrderUtil_7","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						
						break;
					case "donothing_release":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "A", "B", "C" }));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划]或[计划确认]。","CheckManuOrderUtil_8","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						// Uses the orders preloaded for the plan check. A row missing from
						// orderBizMap gets the deleted-order message.
						error = checkManuOrderEntryStatus("checkBizStatus","","",(orderBizMap==null?null:orderBizMap.get(mftentryseqID)),mftentryseqID,orderName);
						break;
					case "donothing_start":
						if (!"D".contains(oldStatus)) {
							format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]。","CheckManuOrderUtil_9","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						error = checkManuOrderEntryStatus("checkBizStatus","","",(orderBizMap==null?null:orderBizMap.get(mftentryseqID)),mftentryseqID,orderName);
						break;
					case "donothing_finish":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "D", "E" }));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]或[开工]。","CheckManuOrderUtil_10","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						error = checkManuOrderEntryStatus("checkBizStatus","","",(orderBizMap==null?null:orderBizMap.get(mftentryseqID)),mftentryseqID,orderName);
						break;
					case "donothing_closed":
						if (!"F".contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[完工]。","CheckManuOrderUtil_20","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						error = checkManuOrderEntryStatus("checkBizStatus","","",(orderBizMap==null?null:orderBizMap.get(mftentryseqID)),mftentryseqID,orderName);
						break;
					case "donothing_unplan":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { 
								"C", "D", "E" ,"F","G"}));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划确认][下达][开工][完工][关闭]。","CheckManuOrderUtil_11","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						}
						break;
					case "donothing_unconfirm":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "D", "E",
								"F","G"}));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[下达][开工][完工][关闭]。","CheckManuOrderUtil_13","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						}
						break;
					case "donothing_unrelease":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { "E",
								"F","G"}));
						if (!allowedStatus.contains(oldStatus)) {
							errors.add(String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[开工][完工][关闭]。","CheckManuOrderUtil_14","bd-mpdm-common",new Object[0]), 
									technicsBill.get("billno"), entryCol.get(j).get("oprparent"),   entryCol.get(j).get("oprno")));
							continue;
						}
						break;
					case "donothing_unstart":
						allowedStatus = new ArrayList<>(Arrays.asList(new String[] { 
								"F","G"}));
						if (!allowedStatus.contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[完工][关闭]。","CheckManuOrderUtil_18",
									"bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						}
						break;
					case "donothing_unfinish":
						if (!"G".contains(oldStatus)) {
							format = String.format(
									ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[关闭]。","CheckManuOrderUtil_19","bd-mpdm-common",new Object[0]), 
									technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"),
									entryCol.get(j).getString("oprno"));
							errors.add(format);
							continue;
						} 
						break;
					}
					
					
					if (error.length() > 0) {
						errors.add(error.toString());
					} else {
						// On success the bill is queued and its row loop ends. Both paths that
						// queue a bill break right after, so each bill enters updateList at most
						// once and at most one row per bill changes per call.
						entryCol.get(j).set("oprstatus", status);
						technicsBill.set("modifier", userId);
						technicsBill.set("modifytime", curDate);
						updateList.add(technicsBill);
						if (!isoutbill) {
						}
						break;
					}
				}
			}
		}
		// One update writes all queued bills. The order rows are not touched here.
		if(updateList!=null && updateList.size()>0) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
		}
		return errors;
	}
	
	public static boolean isOutBill(DynamicObject transaction, Map<Object,Boolean> cacheMap) {
		// Returns true only when the referenced business type has number "408" and isprocedure is
		// set; a null transaction gives false.
		if(transaction==null) {
			return false;
		}
		if(cacheMap == null) {
			cacheMap = new HashMap<Object,Boolean>(16);
		}
		// Results are keyed by the transaction type's key. A map passed in by the caller keeps
		// them across calls.
		if(cacheMap.containsKey(transaction.getPkValue())) {
			return cacheMap.get(transaction.getPkValue());
		}
		
		Boolean isoutbill = false;
		DynamicObject bizType = transaction.getDynamicObject("transactiontype");
		// The business type is read from the platform cache with only its number field.
		bizType = BusinessDataServiceHelper.loadSingleFromCache(bizType.getPkValue(), "bd_biztype", "number");
		// 若业务类型内编码为408且选中工序倒冲，不需要卡控任务状态
		if ("408".equals(bizType.getString("number")) && transaction.getBoolean("isprocedure")) {
			isoutbill = true;
		}
		cacheMap.put(transaction.getPkValue(), isoutbill);
		return isoutbill;
	}
	
	public static Map<Long,DynamicObject> getOrderObjByEntryId(Set<Long> orderEntryIds){
		
			 // Loads "pom_mftorder" orders owning any of the ids and maps every row id of each
			 // loaded order, requested or not, to its whole order. Example: asking for {11} on an
			 // order with rows 11 and 12 yields keys 11 and 12, both pointing to that order.
			 QFilter filter = new QFilter("treeentryentity.id","in", orderEntryIds);
			 String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.materielmasterid,treeentryentity.baseunit,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.pid,treeentryentity.taskstatus";
			 DynamicObject[] dyColl = BusinessDataServiceHelper.load("pom_mftorder", selectFields, new QFilter[] {filter});
			 Map<Long,DynamicObject> dyMap = new HashMap<>(16);
			 for(int i=0;i<dyColl.length;i++) {
				 DynamicObject dy = dyColl[i];
				 for(int j=0;j<dy.getDynamicObjectCollection("treeentryentity").size();j++) {
						dyMap.put(dy.getDynamicObjectCollection("treeentryentity").get(j).getLong("id"),dy);
				 }
			 }
			 return dyMap;
	}
	
	public static StringBuffer checkManuOrderEntryStatus(String checkType,String billno,String operationName,DynamicObject orderDy,Long entryID,String orderName) {
		
		// Runs the same checks as the query-based overload on an order loaded in advance; billno
		// is not read. Messages end with a newline. A null order, or one without a key, gives the
		// deleted-order message; a row id absent from its rows gives the deleted-row message.
		StringBuffer errors = new StringBuffer();
		if(orderDy==null || orderDy.getPkValue()==null) {
			errors.append(ResManager.loadKDString("工序计划对应生产工单已被删除。\n","CheckManuOrderUtil_28","bd-mpdm-common",new Object[0]));
			return errors;
		}
		
		boolean isfind = false;
		for(int j=0;j<orderDy.getDynamicObjectCollection("treeentryentity").size();j++) {
			DynamicObject manuEntryObj = orderDy.getDynamicObjectCollection("treeentryentity").get(j);
			// entryID is a Long compared with equals, so row keys must also be Long to match.
			if(entryID.equals(manuEntryObj.getPkValue())) {
				if("checkTaskStatus".equals(checkType)) {
					if("B".equals(manuEntryObj.getString("bizstatus"))) {
						errors.append(String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为挂起,不可以改变工序状态。\n","CheckManuOrderUtil_29","bd-mpdm-common",new Object[0]), orderName,orderDy.get("billno")));
					}else if("C".equals(manuEntryObj.getString("bizstatus"))){
						errors.append(String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为关闭,不可以改变工序状态。\n","CheckManuOrderUtil_30","bd-mpdm-common",new Object[0]), orderName,orderDy.get("billno")));
					}else if("D".equals(manuEntryObj.getString("bizstatus"))){
						errors.append(String.format(ResManager.loadKDString("%1$s[%2$s]行业务状态状态为结案,不可以改变工序状态。\n","CheckManuOrderUtil_31","bd-mpdm-common",new Object[0]), orderName,orderDy.get("billno")));
					}
				}else if("checkBizStatus".equals(checkType)) {
					if(!"C".equals(manuEntryObj.getString("planstatus"))) {
						errors.append(String.format(ResManager.loadKDString("%1$s[%2$s]行计划状态不为下达,不允许%3$s。\n","CheckManuOrderUtil_32","bd-mpdm-common",new Object[0]), orderName,orderDy.get("billno"),operationName));
					}
				}
				isfind = true;
				break;
			}
		 }
		if(!isfind) {
			errors.append(ResManager.loadKDString("工序计划对应生产工单分录已被删除。\n","CheckManuOrderUtil_33","bd-mpdm-common",new Object[0]));
			return errors;
		}
		
		return errors;
	}
	

	public static void updateManuOrderEntryStatus(String orderType,String manftechType,DynamicObject orderDy,DynamicObject manftechDy,Long orderEntryID,Long manftechEntryID) {
		// Recomputes an order row's task status from every operation status of its process plan,
		// and saves only if the status changes. Each side may be passed as an object or loaded by
		// row id; the call returns early when neither form is given for either side.
		if(orderDy==null && (orderEntryID==null || orderEntryID==0L)) {
			return;
		}
		
		if(manftechDy==null && (manftechEntryID==null || manftechEntryID==0L)) {
			return;
		}
		
		orderDy = getOrderDy(orderType, orderDy,orderEntryID);
		manftechDy = getManfTechDy(manftechType, manftechDy,manftechEntryID);
		
		// The order row updated is the one named by the plan's mftentryseq, not orderEntryID.
		Object entryPk = manftechDy.getDynamicObject("mftentryseq").getPkValue();
		// Operation statuses A to D count as not started, E as started, and F or G as finished.
		Set<String> notStartedStatus = Sets.newHashSet("A", "B", "C", "D");
		Set<String> finishedStatus = Sets.newHashSet("F", "G");
		
		for (int i = 0; i < orderDy.getDynamicObjectCollection("treeentryentity").size(); i++) {
			DynamicObject entryObj = orderDy.getDynamicObjectCollection("treeentryentity").get(i);
			if (entryPk.equals(entryObj.getPkValue())) {
				List<DynamicObject> subEntryObjs = new ArrayList<DynamicObject>();
				for (int j = 0; j < orderDy.getDynamicObjectCollection("treeentryentity").size(); j++) {
					if (entryPk.toString()
							.equals(orderDy.getDynamicObjectCollection("treeentryentity").get(j).get("pid").toString())) {
						subEntryObjs.add(orderDy.getDynamicObjectCollection("treeentryentity").get(j));
					}
				}
				boolean hasNotStarted = false;
				boolean hasStarted = false;
				boolean hasFinished = false;
				boolean isUpdate = false;
				for (int k = 0; k < manftechDy.getDynamicObjectCollection("oprentryentity").size(); k++) {
					DynamicObject technicsEntryObj = manftechDy.getDynamicObjectCollection("oprentryentity").get(k);
					
					if (notStartedStatus.contains(technicsEntryObj.getString("oprstatus"))) {
						hasNotStarted = true;
					}
					if ("E".equals(technicsEntryObj.getString("oprstatus"))) {
						hasStarted = true;
					}
					if (finishedStatus.contains(technicsEntryObj.getString("oprstatus"))) {
						hasFinished = true;
					}
				}
				// Started together with finished, or not started with finished, gives D. Started
				// without finished gives B. Only finished gives C. Anything else gives A. Example:
				// operations D, E, F give D; F and G give C; an empty operation list gives A.
				if (hasNotStarted) {
					if (hasStarted) {
						if (hasFinished) {
							if (!"D".equals(entryObj.getString("taskstatus"))) {
								entryObj.set("taskstatus", "D");
								updateSubEntryObjs(subEntryObjs, "D");
								isUpdate = true;
							}
						} else if (!"B".equals(entryObj.getString("taskstatus"))) {
							entryObj.set("taskstatus", "B");
							updateSubEntryObjs(subEntryObjs, "B");
							isUpdate = true;
						}
					} else if (hasFinished) {
						if (!"D".equals(entryObj.getString("taskstatus"))) {
							entryObj.set("taskstatus", "D");
							updateSubEntryObjs(subEntryObjs, "D");
							isUpdate = true;
						}
					} else if (!"A".equals(entryObj.getString("taskstatus"))) {
						entryObj.set("taskstatus", "A");
						updateSubEntryObjs(subEntryObjs, "A");
						isUpdate = true;
					}
				} else if (hasStarted) {
					if (hasFinished) {
						if (!"D".equals(entryObj.getString("taskstatus"))) {
							entryObj.set("taskstatus", "D");
							updateSubEntryObjs(subEntryObjs, "D");
							isUpdate = true;
						}
					} else if (!"B".equals(entryObj.getString("taskstatus"))) {
						entryObj.set("taskstatus", "B");
						updateSubEntryObjs(subEntryObjs, "B");
						isUpdate = true;
					}
				} else if (hasFinished) {
					if (!"C".equals(entryObj.getString("taskstatus"))) {
						entryObj.set("taskstatus", "C");
						updateSubEntryObjs(subEntryObjs, "C");
						isUpdate = true;
					}
				} else if (!"A".equals(entryObj.getString("taskstatus"))) {
					entryObj.set("taskstatus", "A");
					updateSubEntryObjs(subEntryObjs, "A");
					isUpdate = true;
				}
				// After saving, the platform's cached data for the order row type is cleared, so
				// later reads see the new task status.
				if(isUpdate) {
					SaveServiceHelper.save(new DynamicObject[] {orderDy});
					DynamicObjectCollection entryEntity = orderDy.getDynamicObjectCollection("treeentryentity");
					if (!entryEntity.isEmpty()) {
						IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
						DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
						cacheManager.removeByDt();
					}
				}
			}
		}
	}
	
	public static DynamicObject getOrderDy(String orderType, DynamicObject orderDy,Long orderEntryID) {
		// Returns the given order, or else loads the order owning orderEntryID with just the
		// columns updateManuOrderEntryStatus reads. The result is null when no order holds the id.
		if(orderDy!=null) {
			return orderDy;
		}
		
		QFilter filter = new QFilter("treeentryentity.id","=", orderEntryID);
		String selectFields = "id,treeentryentity.pid,treeentryentity.taskstatus,treeentryentity.id";
		orderDy = BusinessDataServiceHelper.loadSingle(orderType, selectFields, new QFilter[] {filter});
		return orderDy;
		
	}
	
	public static DynamicObject getManfTechDy(String manftechType, DynamicObject manftechDy,Long manftechEntryID) {
		// Returns the given plan, or else loads the plan owning that operation row id, with
		// operation statuses and mftentryseq.
		if(manftechDy!=null) {
			return manftechDy;
		}
		
		QFilter filter = new QFilter("oprentryentity.id","=", manftechEntryID);
		String selectFields = "id,billno,oprentryentity.id,oprentryentity.oprstatus,billstatus,mftentryseq";
		manftechDy = BusinessDataServiceHelper.loadSingle(manftechType, selectFields, new QFilter[] {filter});
		return manftechDy;
		
	}
	
	private static void updateSubEntryObjs(List<DynamicObject> subEntryObjs, String value) {
		// Gives every child row the parent's task status; a null or empty list does nothing.
		if(subEntryObjs==null || subEntryObjs.size()<1) {
			return;
		}
		
		for (DynamicObject obj : subEntryObjs) {
			obj.set("taskstatus", value);
		}
	}

	private static void updateSubEntryObjs(List<DynamicObject> subEntryObjs, String value, Date date) {
		// Also sets the start time on each child row; a null date clears it, as when a row is
		// reset to A.
		if(subEntryObjs==null || subEntryObjs.size()<1) {
			return;
		}
		for (DynamicObject obj : subEntryObjs) {
			obj.set("taskstatus", value);
			obj.set("startworktime", date);
		}
	}
	
	private static List<Map<String, Object>> cadQueryStartCostAccountInfo(List<Long> orgIds, String orgViewType) {
		// Calls "queryStartCostAccountInfoList" of "StartCostAccountService" in slices of at most
		// 500 org ids and concatenates the returned rows. A null list raises a KDBizException with
		// code "paramError".
		if (orgIds == null) {
			ErrorCode errorCode = new ErrorCode("paramError", "paramError");
			throw new KDBizException(errorCode, "orgIds is null");
		}
		List<List<Long>> subList = MPDMListUtils.getSubList(500, orgIds);
		List<Map<String, Object>> returnMapList = new ArrayList<Map<String, Object>>(16);
		for (List<Long> orgLs : subList) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> mapList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("macc", "cad", "StartCostAccountService", "queryStartCostAccountInfoList",
					new Object[] { orgLs, orgViewType });
			returnMapList.addAll(mapList);
		}
		return returnMapList;
	}
	
	private static Map<Long, Date> getCostSubOneDateMap(Set<Long> orgIds) {
		// Maps each org to the day before its earliest cost start date. Example: an earliest begin
		// date on the 1st gives the last day of the previous month. The view type "04" is passed
		// as it stands. A null or empty set returns an empty map without calling the service.
		Map<Long, Date> earliestBeginDateMap = new HashMap<Long, Date>(16);
		if (orgIds == null) {
			return earliestBeginDateMap;
		}
		if (orgIds.isEmpty()) {
			return earliestBeginDateMap;
		}
		List<Map<String, Object>> dataList = cadQueryStartCostAccountInfo(new ArrayList<Long>(orgIds), "04");
		for (Map<String, Object> dataMap : dataList) {
			Object orgId = dataMap.get("orgId");
			// Result rows without an orgId, or whose earliestBeginDate is not a Date, are skipped.
			// Those orgs are absent from the map, and callers fall back to the current time.
			if (orgId != null) {
				Object earliestBeginDate = dataMap.get("earliestBeginDate");
				if (earliestBeginDate instanceof Date) {
					Date date = (Date) earliestBeginDate;
					earliestBeginDateMap.put(Long.valueOf(orgId.toString()), DateUtils.addDay(date, -1));
				}
			}
		}
		return earliestBeginDateMap;
	}
	
	private static Map<Long, Date> getCostSubOneDateMap(DynamicObject[] manuObjs) {
		// Collects orgs only from opening orders and skips empty ids, so with no opening orders no
		// service call is made.
		Set<Long> orgIds = new HashSet<Long>(16);
		for (DynamicObject mftOrder : manuObjs) {
			boolean isinitbill = mftOrder.containsProperty("isinitbill") && mftOrder.getBoolean("isinitbill");
			if (isinitbill) {
				Long orgID = MpdmDyObjUtils.getDyObjId(mftOrder.get("org"));
				if(MpdmDyObjUtils.isNotEmptyId(orgID)) {
					orgIds.add(orgID);
				}
			} 
		}
		return getCostSubOneDateMap(orgIds);
	}
	
	// 按入库数量确定任务状态
	private static String getTaskStatus(DynamicObject entry) {
		// Sums the qualified, unqualified and scrap inward quantities and compares the sum with
		// baseqty. Example: baseqty 100 and inward 30+5+5=40 gives the partly finished value; 100
		// or more gives the finished value; 0 keeps B. With baseqty 0, any sum of zero or more
		// reaches the finished branch.
		String taskStatus = "B";
		BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
		BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
		BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
		BigDecimal baseqty = entry.getBigDecimal("baseqty");
		BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);
		if(sum.compareTo(BigDecimal.ZERO)>0 && sum.compareTo(baseqty)<0) {
			taskStatus = ManuBillTaskStatusEnum.SOMEENDWORK.getValue();
		}else if(sum.compareTo(baseqty)>=0) {
			taskStatus = ManuBillTaskStatusEnum.ENDWORK.getValue();
		}
		return taskStatus;
	}
}
