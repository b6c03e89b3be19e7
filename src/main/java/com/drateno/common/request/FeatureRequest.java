package com.drateno.common.request;

import com.drateno.sdk.Yodo1RequestListener;

/**
 * Placeholder: requestFeature builds nothing and sends nothing, so the listener is never called.
 */
public class FeatureRequest extends BaseRequest {
	/**
	 * Request a feature/resource from server. Currently has no
	 * implementation.
	 * 
	 * @param featureId
	 *            a unique ID of the requested feature
	 * @param featureName
	 *            name of the requested feature
	 * @param listener
	 *            Yodo1RequestListener listener after request
	 */
	public void requestFeature(String featureId, String featureName,
			Yodo1RequestListener listener) {
	}
}
