// Stand-in for the WeChat SDK: the base of the answers WeChat sends back (IWXAPI.handleIntent).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public interface ErrCode {
		/**
		 * Only ERR_OK is defined; the WeChat SDK also names error codes such as ERR_USER_CANCEL.
		 */
		int ERR_OK = 0;
	}
}
