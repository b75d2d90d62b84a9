// Stand-in for the QQ connect SDK's IUiListener: told how a QQ sign-in ended.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
