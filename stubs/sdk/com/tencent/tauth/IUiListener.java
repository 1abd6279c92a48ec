// Stand-in for the QQ sign-in SDK: the listener that receives a QQ answer.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
