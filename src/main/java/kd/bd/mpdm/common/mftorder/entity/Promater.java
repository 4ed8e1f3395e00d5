/*
 * Holds one process-route material allocation row as built by
 * MPDMMftGenStocksUtils.getPromaterResult. It carries the BOM entry the row covers, the operation
 * number and sequence, machining type, operation, work center, supplier and description, plus the
 * route row id and a matched process plan id.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序物料分配: one component allocated to an operation of the process route.
 */
public class Promater {

	/**
	 * The route row's BOM entry that this allocation assigns to an operation.
	 */
	private DynamicObject bomEntry;

	private Object oprno;

	private Object processseq;

	private Object machiningtype;

	/**
	 * Taken from the route row's operation field.
	 */
	private Object workprocedure;

	private Object workcenter;

	/**
	 * Taken from the route row's supplier field.
	 */
	private Object outsupply;

	/**
	 * Process plan id found under the key orderEntryId_processseq_oprno, or 0 when no plan row
	 * matches.
	 */
	private long workplanid;

	/**
	 * Primary key of the route's materialentry row that this object was built from.
	 */
	private long promaterEntryid;

	private Object operationdesc;

	public DynamicObject getBomEntry() {
		return bomEntry;
	}

	public void setBomEntry(DynamicObject bomEntry) {
		this.bomEntry = bomEntry;
	}

	public Object getOprno() {
		return oprno;
	}

	public void setOprno(Object oprno) {
		this.oprno = oprno;
	}

	public Object getProcessseq() {
		return processseq;
	}

	public void setProcessseq(Object processseq) {
		this.processseq = processseq;
	}

	public Object getMachiningtype() {
		return machiningtype;
	}

	public void setMachiningtype(Object machiningtype) {
		this.machiningtype = machiningtype;
	}

	public Object getWorkprocedure() {
		return workprocedure;
	}

	public void setWorkprocedure(Object workprocedure) {
		this.workprocedure = workprocedure;
	}

	public Object getWorkcenter() {
		return workcenter;
	}

	public void setWorkcenter(Object workcenter) {
		this.workcenter = workcenter;
	}

	public Object getOutsupply() {
		return outsupply;
	}

	public void setOutsupply(Object outsupply) {
		this.outsupply = outsupply;
	}

	public long getWorkplanid() {
		return workplanid;
	}

	public void setWorkplanid(long workplanid) {
		this.workplanid = workplanid;
	}

	public long getPromaterEntryid() {
		return promaterEntryid;
	}

	public void setPromaterEntryid(long promaterEntryid) {
		this.promaterEntryid = promaterEntryid;
	}

	public Object getOperationdesc() {
		return operationdesc;
	}

	public void setOperationdesc(Object operationdesc) {
		this.operationdesc = operationdesc;
	}
}
