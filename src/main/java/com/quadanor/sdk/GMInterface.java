/*
 * Holds the callback interface through which a payment result reaches the caller, as data on
 * success or as a message on error.
 */
package com.quadanor.sdk;

/**
 * @Description:对外回调接口
 */
public class GMInterface {
	/**
	 * 支付结果回调
	 */
	public interface GMPayResult {
		public void OnSuccess(Object Data);

		public void OnError(String Msg);
	}
}
