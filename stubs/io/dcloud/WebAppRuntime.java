/*
 * Stand-in for the hybrid-app runtime (not its code): starts the page for the app's Activity and
 * hands each page call to the feature registered under its name in the app's assets,
 * data/dcloud_properties.xml.
 * The page here is no browser: it prints each script it is given.
 */
package io.dcloud;

import android.app.Activity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebAppRuntime {
	private static Activity activity;
	private static final Map<String, StandardFeature> features = new HashMap<>();

	/**
	 * Starts the page in the activity and returns it.
	 */
	public static IWebview startWebApp(Activity app) {
		activity = app;
		features.clear();
		return new IWebview() {
			@Override
			public void evalJS(String js) {
				System.out.println("page <- " + js);
			}
		};
	}

	/**
	 * A page call: feature name, method and the JSON array text of its arguments. The feature is
	 * made and started on its first call.
	 */
	public static void call(IWebview page, String feature, String method, String callbackId, String arguments)
			throws Exception {
		StandardFeature instance = features.get(feature);
		if (instance == null) {
			instance = (StandardFeature) Class.forName(featureClass(feature)).getDeclaredConstructor().newInstance();
			instance.onStart(activity, null, new String[0]);
			features.put(feature, instance);
		}
		instance.getClass().getMethod(method, IWebview.class, JSONArray.class)
				.invoke(instance, page, new JSONArray().put(callbackId).put(arguments));
	}

	private static String featureClass(String feature) throws Exception {
		// The app's assets are on the classpath here (pom.xml), not in an APK.
		try (InputStream in = WebAppRuntime.class.getResourceAsStream("/data/dcloud_properties.xml")) {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("feature");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				if (feature.equals(element.getAttribute("name"))) {
					return element.getAttribute("value");
				}
			}
		}
		throw new IllegalArgumentException("no feature " + feature);
	}
}
