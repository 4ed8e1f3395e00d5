package kd.bos.context;

/**
 * Stand-in for the host platform: the account and user of the current request. The setters feed
 * it.
 */
public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private String accountId;

	private String userId;

	public static RequestContext get() {
		return CURRENT;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}
}
