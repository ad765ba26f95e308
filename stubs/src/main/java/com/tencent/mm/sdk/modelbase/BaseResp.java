// Stand-in for the old WeChat SDK's response type (no registry serves it).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	private final int type;

	/**
	 * Unlike the SDK's abstract BaseResp, the type here comes from this constructor.
	 */
	public BaseResp(int type, int errCode) {
		this.type = type;
		this.errCode = errCode;
	}

	public int getType() {
		return type;
	}
}
