/*
 * Holds the string keys, metadata names and query names that other code shares when it reads
 * metadata, builds or parses JSON, and queries a provider. Interface fields are implicitly public,
 * static and final, so the modifiers add nothing, and any class that implements Constants can use
 * these names unqualified. Keys are matched as text, so the code that writes a value and the code
 * that reads it must use the same string, and several constants here hold equal text.
 */
package com.norvanor.util;

public interface Constants {

	static public final String COMPONENT_META_DATA_NAME = "com.norvanor.Target";
	static public final String ACTIVITY_META_DATA_NAMED_PLACEHOLDER = "com.norvanor.NamedPlaceholder";

	static public final String IS_PROXY_ENV = "com.norvanor.ProxyEnv";
	static public final String IS_PROXY_ENV_CALLBACK = "com.norvanor.ProxyEnvironmentCallback";

	/**
	 * PROVIDER_JSON_INTENT_FILTERS has the same text as JSON_INTENT_FILTER_MAP, "intentFilters",
	 * so both constants address one and the same JSON key.
	 */
	static public final String PROVIDER_IS_PROXY_ENV = "isProxyEnv";
	static public final String PROVIDER_JSON_PLACEHOLDER_PROCESS = "placeholderProc";
	static public final String PROVIDER_JSON_TARGET_MAPPING = "targetMapping";
	static public final String PROVIDER_JSON_CACHE_SIZE = "cacheSize";
	static public final String PROVIDER_JSON_CACHE_SIZE_TO_FREE = "cacheSizeToFree";
	static public final String PROVIDER_JSON_ACTIVATION_STATUS = "activationStatus";
	static public final String PROVIDER_JSON_INSTALL_STATE = "installState";
	static public final String PROVIDER_JSON_INTENT_FILTERS = "intentFilters";

	static public final String PROVIDER_JSON_SHELL_MANIFEST_MANUAL_XML_DECOMPRESS = "ForceXMLDecompress";
	static public final String PROVIDER_JSON_SHELL_MANIFEST_TEMPLATE = "shellManifestTemplate";
	static public final String PROVIDER_JSON_SHELL_MANIFEST_INFOS = "shellManifestInfos";

	/**
	 * PROVIDER_PROCESS_NAME equals JSON_INSTALL_STATE_PROCESSNAME, "processName", so either
	 * constant reads the same field.
	 */
	static public final String PROVIDER_PROCESS_NAME = "processName";
	static public final String PROVIDER_TARGET_PKG_NAME = "targetPkgName";

	static public final String JSON_ERROR_REASON = "error";

	static public final String JSON_COMPONENT_INFO_MAP = "componentInfoMap";

	static public final String JSON_COMPONENT_APP_INFO = "applicationInfo";
	static public final String JSON_INTENT_FILTER_MAP = "intentFilters";
	static public final String JSON_INTENT_FILTERS = "intentFilterArray";
	static public final String JSON_INTENT_FILTER_TARGET_CLASSNAME = "targetClassName";

	/**
	 * Component info keys are the short strings "0" to "13", each distinct within this group; the
	 * intent filter and shell info keys reuse some of these texts, so mixing two groups in one
	 * JSON object would make equal keys overwrite each other.
	 */
	static public final String JSON_COMP_INFO_TARGET_CLASSNAME = "0";
	static public final String JSON_COMP_INFO_TYPE = "1";
	static public final String JSON_COMP_INFO_ICON = "2";
	static public final String JSON_COMP_INFO_LABEL = "3";
	static public final String JSON_COMP_INFO_NON_LOCALIZED_LABEL = "4";
	static public final String JSON_COMP_INFO_ACTIVITY_SCREEN_ORIENTATION = "5";
	static public final String JSON_COMP_INFO_THEME = "6";
	static public final String JSON_COMP_INFO_FLAGS = "7";

	/**
	 * Continues the same numbering from 8 to 13; a new component info key needs the next free
	 * number, 14, to stay distinct.
	 */
	static public final String JSON_COMP_INFO_LAUNCHMODE = "8";
	static public final String JSON_COMP_INFO_UI_OPTIONS = "9";
	static public final String JSON_COMP_INFO_PARENT_ACTIVITY_NAME = "10";
	static public final String JSON_COMP_INFO_METADATA_KEY = "11";
	static public final String JSON_COMP_INFO_METADATA_VALUE = "12";
	static public final String JSON_COMP_INFO_METADATA_VALUES = "13";

	static public final int UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW = 1;

	/**
	 * Intent filter keys run from "1" to "10"; this group defines no key "0".
	 */
	static public final String JSON_INTENT_FILTER_CATEGORIES = "1";
	static public final String JSON_INTENT_FILTER_ACTIONS = "2";
	static public final String JSON_INTENT_FILTER_DATA_AUTH = "3";
	static public final String JSON_INTENT_FILTER_DA_HOST = "4";
	static public final String JSON_INTENT_FILTER_DA_PORT = "5";
	static public final String JSON_INTENT_FILTER_DATA_PATH = "6";
	static public final String JSON_INTENT_FILTER_DP_PATH = "7";
	static public final String JSON_INTENT_FILTER_DP_TYPE = "8";
	static public final String JSON_INTENT_FILTER_DATA_SCHEME = "9";
	static public final String JSON_INTENT_FILTER_DATA_TYPE = "10";

	/**
	 * JSON_ACTIVATION_TARGET and JSON_TARGET_COMPONENT_NAME both hold "target", and
	 * JSON_ACTIVATION_STATUS and JSON_INSTALL_STATE_STATUS both hold "status".
	 */
	static public final String JSON_ACTIVATION_STATUS = "status";
	static public final String JSON_ACTIVATION_TARGET = "target";

	static public final String JSON_TARGET_APPLICATION = "targetAppClassname";
	static public final String JSON_TARGET_PACKAGENAME = "targetPackageName";
	static public final String JSON_TARGET_INSTALL_CMD_TYPE = "targetInstallCmdType";
	static public final String JSON_TARGET_INSTALLED = "targetInstalled";

	static public final String JSON_TARGET_AUTHORITY = "target_auth";
	static public final String JSON_PLACEHOLDER_PROCESSNAME = "placeholderProcessName";
	static public final String JSON_TARGET_COMPONENT_NAME = "target";
	static public final String JSON_SHELL_COMPONENT_INDEX = "shell";
	static public final String JSON_SHELL_AUTHORITY_INDEX = "shell_auth";
	static public final String JSON_SHELL_AUTHORITY_VALUE = "shell_auth_value";
	static public final String JSON_RECEIVER_MAPPINGS = "receiverMappings";
	static public final String JSON_RECEIVER_TARGET_NAME = "receiver_target_name";
	static public final String JSON_RECEIVER_PROXY_NAME = "receiver_proxy_name";
	/**
	 * Shell info keys run from "0" to "6", declared out of numeric order; each number appears once
	 * in this group.
	 */
	static public final String JSON_SHELL_INFO_INDEX = "2";
	static public final String JSON_SHELL_INFO_MAPPING = "1";
	static public final String JSON_SHELL_INFO_COMP_NAME = "3";
	static public final String JSON_SHELL_INFO_AUTH_INDEX = "4";
	static public final String JSON_SHELL_INFO_AUTH_VALUE = "5";
	static public final String JSON_SHELL_INFO_AUTH_MAPPING = "6";
	static public final String JSON_SHELL_INFO_PROCESS_NAME = "0";

	static public final String JSON_INSTALL_COMMANDS = "installCommands";
	static public final String JSON_AUTHORITY_MAPPINGS = "authMappings";
	static public final String JSON_COMPONENT_MAPPINGS = "componentMappings";

	/**
	 * JSON_INSTALL_STATE_TARGET_PACKAGENAME has the same text as JSON_TARGET_PACKAGENAME,
	 * "targetPackageName".
	 */
	static public final String JSON_INSTALL_STATE_PROCESSNAME = "processName";
	static public final String JSON_INSTALL_STATE_TARGET_PACKAGENAME = "targetPackageName";
	static public final String JSON_INSTALL_STATE_APK_FILENAME = "apkFileName";
	static public final String JSON_INSTALL_STATE_STATUS = "status";

	static public final String JSON_MAPPING_SUCCESS = "success";
	/**
	 * The key text is spelled "failurReason"; any code that reads it by literal instead of through
	 * this constant must use that exact spelling.
	 */
	static public final String JSON_MAPPING_FAILURE_REASON = "failurReason";

	static public final String JSON_TARGET_FILENAME = "targetFileName";
	static public final String JSON_TARGET_FILES_IAP = "iapFile";
	static public final String JSON_TARGET_FILES_DEX = "dexFiles";
	static public final String JSON_TARGET_FILES_RES = "resFile";

	/**
	 * Upper-case query names, all distinct from each other, each selecting which kind of data a
	 * query asks for.
	 */
	static public final String QUERY_TARGET_MAPPING = "MAPPING";
	static public final String QUERY_ALL_ACTIVE_MAPPINGS = "ALL_ACTIVE_MAPPING";
	static public final String QUERY_CACHE_INFO = "CACHE_INFO";
	static public final String QUERY_INSTALL_STATE = "INSTALL_STATE";
	static public final String QUERY_SHELL_CONTEXT = "SHELL_CONTEXT";
	static public final String QUERY_SHELL_PLACEHOLDER = "PLACEHOLDER";
	static public final String QUERY_AVAILABLE_PLACEHOLDER = "AVAILABLE_PLACEHOLDER";
	static final public String QUERY_INTENT_FILTERS = "INTENT_FILTERS";

	/**
	 * Metadata names are compared as exact text, so the spelling inside them, such as "Missmatch",
	 * must match the metadata name in use character for character.
	 */
	static final public String APP_META_DATA_IGNORE_PERMISSION_MISSATCH = "com.norvanor.IgnorePermissionMissmatch";
	static final public String APP_META_DATA_IGNORE_CONFIGCHANGES_MISSMATCH = "com.norvanor.IgnoreConfigChangesMissmatch";
	static final public String APP_META_DATA_MANAGED = "com.norvanor.Managed";
	static final public String APP_META_DATA_APPLICATION = "com.norvanor.Application";

	static final public String IS_SIGNATURE_VERIFICATION = "com.norvanor.SignatureVerification";

	static final public String IS_LIFECYCLE_CALLBACK_FACTORY = "com.norvanor.LifecycleCallbackFactory";

	static final public String APP_META_DATA_ASSET_TARGET_CLASSNAME = "com.norvanor.targetClassName";

}
