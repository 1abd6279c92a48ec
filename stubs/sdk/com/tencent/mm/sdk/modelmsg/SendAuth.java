// Stand-in for the WeChat SDK: the sign-in (authorisation) request, and WeChat's answer to it.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("scope", scope);
			bundle.putString("state", state);
		}
	}

	/** The answer: errCode ERR_OK with the sign-in code, or an error (cancelled, refused). */
	public static class Resp extends BaseResp {
		public String code;
	}
}
