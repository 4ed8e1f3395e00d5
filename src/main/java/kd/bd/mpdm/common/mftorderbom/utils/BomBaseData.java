/*
 * Holds one row of a BOM expansion result: BOM and entry ids, quantity type and fraction, scrap
 * rate and fixed scrap, skip-level flag, component material master, work center, work station and
 * configuration id.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

/**
 * BOM临时类: one expanded BOM row. Values set from the expansion JSON stay as they came.
 */
public class BomBaseData {

	private Long bomEntryId;

	private Long bomId;

	/**
	 * The quantity and scrap fields are plain Objects, so callers must convert them to numbers
	 * before doing arithmetic.
	 */
	private Object qtytype;

	private Object qtynumerator;

	private Object qtydenominator;

	private Object scraprate;

	private Object fixscrap;

	private Boolean isJump;

	/** 组件物料主数据ID: set as setPMaterial, read as getMaterilID */
	private Long materilID;

	private Long workCenterId;

	private Long workStationId;

	/**
	 * ConfigBomToStockUtils.setBbdList sets this from each expanded row's configcode.
	 */
	private Long configedCodeId;

	public Long getBomEntryId() {
		return bomEntryId;
	}

	public void setBomEntryId(Long bomEntryId) {
		this.bomEntryId = bomEntryId;
	}

	public void setBomId(Long bomId) {
		this.bomId = bomId;
	}

	public Object getQtytype() {
		return qtytype;
	}

	public void setQtytype(Object qtytype) {
		this.qtytype = qtytype;
	}

	public Object getQtynumerator() {
		return qtynumerator;
	}

	public void setQtynumerator(Object qtynumerator) {
		this.qtynumerator = qtynumerator;
	}

	public Object getQtydenominator() {
		return qtydenominator;
	}

	public void setQtydenominator(Object qtydenominator) {
		this.qtydenominator = qtydenominator;
	}

	public Object getScraprate() {
		return scraprate;
	}

	public void setScraprate(Object scraprate) {
		this.scraprate = scraprate;
	}

	public Object getFixscrap() {
		return fixscrap;
	}

	public void setFixscrap(Object fixscrap) {
		this.fixscrap = fixscrap;
	}

	public void setIsJump(Boolean isJump) {
		this.isJump = isJump;
	}

	public Long getMaterilID() {
		return materilID;
	}

	public void setPMaterial(Long materilID) {
		this.materilID = materilID;
	}

	public Long getWorkCenterId() {
		return workCenterId;
	}

	public void setWorkCenterId(Long workCenterId) {
		this.workCenterId = workCenterId;
	}

	public Long getWorkStationId() {
		return workStationId;
	}

	public void setWorkStationId(Long workStationId) {
		this.workStationId = workStationId;
	}

	public Long getConfigedCodeId() {
		return configedCodeId;
	}

	public void setConfigedCodeId(Long configedCodeId) {
		this.configedCodeId = configedCodeId;
	}
}
