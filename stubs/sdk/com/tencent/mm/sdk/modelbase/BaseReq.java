// Stand-in for the WeChat SDK: the base of the requests IWXAPI.sendReq hands to WeChat.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	/**
	 * Puts the request's fields into the extras sent to WeChat.
	 */
	public void toBundle(Bundle bundle) {
		bundle.putString("transaction", transaction);
	}
}
