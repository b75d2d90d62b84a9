// Stand-in for the QQ connect SDK's UiError: the error a QQ sign-in reports.
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
