package kd.bos.entity.param;

/**
 * Stand-in for the host platform: which app, org and account book a parameter set belongs to.
 */
public class AppParam {

	private String appId;

	private String viewType;

	private Long orgId;

	private Long actBookId;

	public AppParam() {
	}

	public AppParam(String appId, Long orgId, Long actBookId) {
		this.appId = appId;
		this.orgId = orgId;
		this.actBookId = actBookId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setActBookId(Long actBookId) {
		this.actBookId = actBookId;
	}
}
