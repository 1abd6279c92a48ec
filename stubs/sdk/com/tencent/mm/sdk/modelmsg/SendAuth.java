// Stand-in for the WeChat SDK: the sign-in (authorisation) request.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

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
}
