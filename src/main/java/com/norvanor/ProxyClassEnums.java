/*
 * Defines lookup tables that pair each proxy class name with an AndroidComponent kind and one or
 * two starting numbers. Activity proxies carry two numbers, while the service, content provider
 * and receiver proxies carry one each, and a separate enum holds only a name string. Each table
 * enum offers two static getEnum lookups. One matches the exact name string and the other matches
 * the component by identity, and both return null when nothing matches.
 */
package com.norvanor;

import com.norvanor.util.AndroidComponent;

public class ProxyClassEnums {
	
	/**
	 * Each activity proxy has an anonymous and a named start value, and for every constant the
	 * named one is exactly 100000 above the anonymous one, e.g. TAB_ACTIVITY_PROXY has 2500 and
	 * 102500.
	 */
	public static enum ActivityProxyClassesEnum {

		/**
		 * Anonymous start values run 0, 500, …, 2500 in steps of 500, and the enums below continue
		 * the same spacing from 3000 to 5500, so no two proxy constants in this file share a start
		 * value.
		 */
		ACTIVITY_PROXY("ActivityProxy", 0, 100000, AndroidComponent.ACTIVITY), ACTIVITY_GROUP_PROXY(
				"ActivityGroupProxy", 500, 100500, AndroidComponent.ACTIVITY_GROUP), EXPANDABLE_LIST_ACTIVITY_PROXY(
				"ExpandableListActivityProxy", 1000, 101000, AndroidComponent.EXPANDABLE_LIST_ACTIVITY), LIST_ACTIVITY_PROXY(
				"ListActivityProxy", 1500, 101500, AndroidComponent.LIST_ACTIVITY), PREFERENCE_ACTIVITY_PROXY(
				"PreferenceActivityProxy", 2000, 102000, AndroidComponent.PREFERENCE_ACTIVITY), TAB_ACTIVITY_PROXY(
				"TabActivityProxy", 2500, 102500, AndroidComponent.TAB_ACTIVITY);

		private final int anonymousStartIndex, namedStartIndex;
		/**
		 * Holds the proxy class name such as "ActivityProxy"; getName returns this string, not
		 * Enum.name(), which would give "ACTIVITY_PROXY", and the same split holds in every enum
		 * here.
		 */
		private final String name;
		private final AndroidComponent androidComponent;

		private ActivityProxyClassesEnum(String name, int anonymousStartIndex, int namedStartIndex,
				AndroidComponent androidComponent) {
			this.name = name;
			this.anonymousStartIndex = anonymousStartIndex;
			this.namedStartIndex = namedStartIndex;
			this.androidComponent = androidComponent;
		}

		public AndroidComponent getAndroidComponent() {
			return androidComponent;
		}

		public String getName() {
			return name;
		}

		public int getAnonymousStartIndex() {
			return anonymousStartIndex;
		}

		public int getNamedStartIndex() {
			return namedStartIndex;
		}

		/**
		 * Compares the argument with each constant's name using exact, case-sensitive equals
		 * called on the constant's string, so a null argument matches nothing and returns null
		 * instead of throwing; the names are distinct, so the order of tests does not change the
		 * result.
		 */
		public static ActivityProxyClassesEnum getEnum(String proxyEnum) {
			return (ACTIVITY_PROXY.getName().equals(proxyEnum) ? ACTIVITY_PROXY
					: ((ACTIVITY_GROUP_PROXY.getName().equals(proxyEnum) ? ACTIVITY_GROUP_PROXY
							: ((LIST_ACTIVITY_PROXY.getName().equals(proxyEnum) ? LIST_ACTIVITY_PROXY
									: ((EXPANDABLE_LIST_ACTIVITY_PROXY.getName().equals(proxyEnum) ? EXPANDABLE_LIST_ACTIVITY_PROXY
											: ((PREFERENCE_ACTIVITY_PROXY.getName().equals(proxyEnum) ? PREFERENCE_ACTIVITY_PROXY
													: ((TAB_ACTIVITY_PROXY.getName().equals(proxyEnum) ? TAB_ACTIVITY_PROXY
															: null)))))))))));
		}

		/**
		 * Matches by reference equality on the component and returns the constant whose component
		 * is the same object, or null when no constant matches.
		 */
		public static ActivityProxyClassesEnum getEnum(AndroidComponent androidComponent) {
			return (ACTIVITY_PROXY.getAndroidComponent() == androidComponent ? ACTIVITY_PROXY
					: ((ACTIVITY_GROUP_PROXY.getAndroidComponent() == androidComponent ? ACTIVITY_GROUP_PROXY
							: ((EXPANDABLE_LIST_ACTIVITY_PROXY.getAndroidComponent() == androidComponent ? EXPANDABLE_LIST_ACTIVITY_PROXY
									: ((LIST_ACTIVITY_PROXY.getAndroidComponent() == androidComponent ? LIST_ACTIVITY_PROXY
											: ((PREFERENCE_ACTIVITY_PROXY.getAndroidComponent() == androidComponent ? PREFERENCE_ACTIVITY_PROXY
													: ((TAB_ACTIVITY_PROXY.getAndroidComponent() == androidComponent ? TAB_ACTIVITY_PROXY
															: null)))))))))));
		}

	}

	/**
	 * Service proxies use a single start value, 3000 and 3500, continuing right after the last
	 * activity value of 2500.
	 */
	public static enum ServiceProxyClassesEnum {

		SERVICE_PROXY("ServiceProxy", 3000, AndroidComponent.SERVICE), INTENT_SERVICE_PROXY("IntentServiceProxy",
				3500, AndroidComponent.INTENT_SERVICE);

		private final int startIndex;
		private final String name;
		private final AndroidComponent androidComponent;

		private ServiceProxyClassesEnum(String name, int startIndex, AndroidComponent andComp) {
			this.name = name;
			this.startIndex = startIndex;
			this.androidComponent = andComp;
		}

		public AndroidComponent getAndroidComponent() {
			return androidComponent;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public String getName() {
			return name;
		}

		/**
		 * Exact-name lookup as in the activity enum; an unknown or null name yields null.
		 */
		public static ServiceProxyClassesEnum getEnum(String proxyEnum) {
			return (SERVICE_PROXY.getName().equals(proxyEnum) ? SERVICE_PROXY
					: ((INTENT_SERVICE_PROXY.getName().equals(proxyEnum) ? INTENT_SERVICE_PROXY : null)));
		}

		/**
		 * Identity comparison on the component; a component not assigned to either constant yields
		 * null.
		 */
		public static ServiceProxyClassesEnum getEnum(AndroidComponent andComp) {
			return (SERVICE_PROXY.getAndroidComponent() == andComp ? SERVICE_PROXY
					: ((INTENT_SERVICE_PROXY.getAndroidComponent() == andComp ? INTENT_SERVICE_PROXY : null)));
		}

	}

	/**
	 * Only one constant exists, so both lookups below reduce to one comparison that yields
	 * CONTENT_PROVIDER_PROXY or null.
	 */
	public static enum ProviderProxyClassesEnum {

		CONTENT_PROVIDER_PROXY("ContentProviderProxy", 4000, AndroidComponent.CONTENT_PROVIDER);

		private final int startIndex;
		private final String name;
		private final AndroidComponent androidComponent;

		private ProviderProxyClassesEnum(String name, int startIndex, AndroidComponent andComp) {
			this.name = name;
			this.startIndex = startIndex;
			this.androidComponent = andComp;
		}

		public AndroidComponent getAndroidComponent() {
			return androidComponent;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public String getName() {
			return name;
		}

		public static ProviderProxyClassesEnum getEnum(String proxyEnum) {
			return (CONTENT_PROVIDER_PROXY.getName().equals(proxyEnum) ? CONTENT_PROVIDER_PROXY : null);
		}
		
		public static ProviderProxyClassesEnum getEnum(AndroidComponent andComp) {
			return (CONTENT_PROVIDER_PROXY.getAndroidComponent()==andComp ? CONTENT_PROVIDER_PROXY : null);
		}

	}

	/**
	 * Receiver-style proxies take start values 4500, 5000 and 5500, the last values in the shared
	 * sequence.
	 */
	public static enum ReceiverProxyClassesEnum {

		RECEIVER_PROXY("BroadcastReceiverProxy", 4500, AndroidComponent.BROADCAST_RECEIVER), APP_WDIGET_PROVIDER_PROXY(
				"AppWidgetProviderProxy", 5000, AndroidComponent.APP_WIDGET_PROVIDER), DEVICE_ADMIN_RECEIVER_PROXY(
				"DeviceAdminReceiverProxy", 5500, AndroidComponent.DEVICE_ADMIN_RECEIVER);

		private final int startIndex;
		private final String name;
		private final AndroidComponent androidComponent;

		private ReceiverProxyClassesEnum(String name, int startIndex, AndroidComponent androidComp) {
			this.name = name;
			this.startIndex = startIndex;
			this.androidComponent = androidComp;
		}

		public AndroidComponent getAndroidComponent() {
			return androidComponent;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public String getName() {
			return name;
		}

		/**
		 * Tries the three names in declaration order and returns null when none equals the
		 * argument.
		 */
		public static ReceiverProxyClassesEnum getEnum(String proxyEnum) {
			return (RECEIVER_PROXY.getName().equals(proxyEnum) ? RECEIVER_PROXY : ((APP_WDIGET_PROVIDER_PROXY
					.getName().equals(proxyEnum) ? APP_WDIGET_PROVIDER_PROXY : ((DEVICE_ADMIN_RECEIVER_PROXY
					.getName().equals(proxyEnum) ? DEVICE_ADMIN_RECEIVER_PROXY : null)))));
		}

		public static ReceiverProxyClassesEnum getEnum(AndroidComponent andComp) {
			// Identity comparison on the component, falling through all three constants to null
			// when none matches.
			return (RECEIVER_PROXY.getAndroidComponent() == andComp ? RECEIVER_PROXY : ((APP_WDIGET_PROVIDER_PROXY
					.getAndroidComponent() == andComp ? APP_WDIGET_PROVIDER_PROXY : ((DEVICE_ADMIN_RECEIVER_PROXY
					.getAndroidComponent() == andComp ? DEVICE_ADMIN_RECEIVER_PROXY : null)))));
		}

	}

	/**
	 * Unlike the enums above, this one carries only a name, with no start value, component or
	 * getEnum lookup, so callers reference the constant directly.
	 */
	public static enum InsightInternalComponent {

		INSIGHT_INSTALL_PROVIDER("IASInstallProvider");

		/**
		 * Assigned only in the constructor, though not declared final.
		 */
		private String name;

		private InsightInternalComponent(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}

}
