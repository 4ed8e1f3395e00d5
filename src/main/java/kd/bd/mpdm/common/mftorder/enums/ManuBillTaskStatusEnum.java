/*
 * Maps two task status constants to the single-letter codes that getValue returns.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单任务状态
 */
public enum ManuBillTaskStatusEnum {

	/** 部分完工 */
	SOMEENDWORK("D"),
	/** 完工 */
	ENDWORK("C");

	private final String value;

	ManuBillTaskStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
