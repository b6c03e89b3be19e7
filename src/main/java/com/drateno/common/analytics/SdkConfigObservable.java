/*
 * Keeps a list of SDK status listeners and calls onYodo1StatusChecked on each one when a subclass
 * triggers notifyObservers.
 */
package com.drateno.common.analytics;

import com.drateno.sdk.Yodo1SDKStatusListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SdkConfigObservable {

	private List<Yodo1SDKStatusListener> observers = new ArrayList<Yodo1SDKStatusListener>();

	public void addYodo1SdkConfigObserver(Yodo1SDKStatusListener o) {
		observers.add(o);
	}

	public void deleteYodo1SdkConfigObserver(Yodo1SDKStatusListener o) {
		int len = observers.size();
		if (len > 0) {
			// Scans from the end, so when a listener was added twice, only its most recent
			// registration is removed.
			for (int i = len - 1; i >= 0; --i) {
				if (observers.get(i).equals(o)) {
					observers.remove(i);
					return;
				}
			}
		}
	}

	public void notifyObservers() {
		int len = observers.size();
		// Walking backwards lets null entries be removed in place without skipping the element
		// that follows them.
		for (int i = len - 1; i >= 0; --i) {
			Yodo1SDKStatusListener o = observers.get(i);
			if (o != null) {
				o.onYodo1StatusChecked();
			} else {
				observers.remove(i);
			}

		}
	}
}
