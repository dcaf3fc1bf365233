/*
 * Receives HttpTask results on the handler's thread, tagged with the request type.
 */
package com.sl.hahale.net;

public interface RequestResultCallback {
	void onSuccess(byte public_type, String s);// 成功回调接口
	void onFail(byte public_type, RequestException reqexception);// 失败回调接口
}
