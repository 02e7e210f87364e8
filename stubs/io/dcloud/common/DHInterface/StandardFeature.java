/*
 * Stand-in for the hybrid-app runtime (not its code): the base of a feature the page calls by name.
 * The runtime makes one instance per feature, calls onStart once, then calls the page's methods as
 * method(IWebview page, JSONArray [callbackId, argumentsText]).
 */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public abstract class StandardFeature {

	public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
	}
}
