/*
 * Request type codes grouped in blocks of a hundred: 9101 and 9102 for authorization and
 * third-party keys, 9201 activation, 9301 log upload, 9401 config update.
 */
package com.drateno.sdk;

public interface Yodo1RequestTypeCommon extends YoSDKFinalBase {

	/*平台认证*/
	int DRATENO_REQUEST_DRATENO_AUTHORIZE = 9100 + 1;
	/* 获取第三方SNS的ID和Secret(key)，可以用于构造第三方SNS SDK所需的授权参数。 */
	int DRATENO_REQUEST_GET_THIRDPARTY_APPKEYS = 9100 + 2;
	/* SDK激活(渠道追踪)*/
	int DRATENO_REQUEST_ACTIVATION = 9200+1;
	/*上传日志*/
	int DRATENO_REQUEST_UPLOAD_LOG = 9300+1;
	/* Load Config */
	int DRATENO_REQUEST_UPDATE_CONFIG = 9400 + 1;

}
