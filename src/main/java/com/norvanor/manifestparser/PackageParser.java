/*
 * Turns an Android manifest into a Package holding the application info, components, intent
 * filters, meta-data and requested permissions, and also checks the signing certificates of a jar.
 * The manifest is first read into a small tree of Node and Attr, either from the framework's
 * XmlResourceParser through readTree or from the raw zip bytes through decompress and
 * decodeBinaryXml. readPackage, readApplication and their helpers then walk only that tree, so
 * both modes share one path from there on. Each component is tagged with a proxy type found by
 * proxyName. A failed parse returns null and keeps its reason in parseError for getParseError.
 */
package com.norvanor.manifestparser;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.Log;

import com.norvanor.ProxyClassEnums;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the AndroidManifest.xml of an apk or iap into a Package. The manifest is read either
 * through the framework's AssetManager, or, with decompressXML, by decoding Android's binary XML
 * here.
 */
public class PackageParser {

	/** The platform's install result codes. */
	public static final int INSTALL_SUCCEEDED = 1;
	public static final int INSTALL_PARSE_FAILED_NOT_APK = -100;
	public static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = -101;
	public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102;
	public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;
	public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;

	private static final String TAG = PackageParser.class.getSimpleName();
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String MANIFEST = "AndroidManifest.xml";

	/**
	 * Reset at the start of each parsePackage call, so it describes only the most recent parse
	 * made with this instance.
	 */
	private int parseError = INSTALL_SUCCEEDED;

	public static class ApplicationInfo extends android.content.pm.ApplicationInfo {
		public boolean hardwareAccelerated;
	}

	public static class ActivityInfo extends android.content.pm.ActivityInfo {
		/** null when the manifest leaves it to the application. */
		public Boolean hardwareAccelerated;
	}

	public static class Component<I extends ComponentInfo> {
		public final I info;
		/**
		 * readApplication also stores this same Bundle in info.metaData, so a change through
		 * either reference shows in both.
		 */
		public Bundle metaData;
		public final ArrayList<IntentFilter> intents = new ArrayList<IntentFilter>();

		Component(I info) {
			this.info = info;
		}
	}

	public static final class Activity extends Component<ActivityInfo> {
		public ProxyClassEnums.ActivityProxyClassesEnum proxyType;

		Activity() {
			super(new ActivityInfo());
		}
	}

	public static final class Receiver extends Component<ActivityInfo> {
		public ProxyClassEnums.ReceiverProxyClassesEnum proxyType;

		Receiver() {
			super(new ActivityInfo());
		}
	}

	public static final class Service extends Component<ServiceInfo> {
		public ProxyClassEnums.ServiceProxyClassesEnum proxyType;

		Service() {
			super(new ServiceInfo());
		}
	}

	public static final class Provider extends Component<ProviderInfo> {
		public ProxyClassEnums.ProviderProxyClassesEnum proxyType;

		Provider() {
			super(new ProviderInfo());
		}
	}

	public static final class Package {
		public String packageName;
		public int mVersionCode;
		/**
		 * Stays 1 when the manifest has no uses-sdk element, or no minSdkVersion on it.
		 */
		public int minSDK = 1;
		public ApplicationInfo applicationInfo;
		public final ArrayList<Activity> activities = new ArrayList<Activity>();
		public final ArrayList<Service> services = new ArrayList<Service>();
		public final ArrayList<Provider> providers = new ArrayList<Provider>();
		public final ArrayList<Receiver> receivers = new ArrayList<Receiver>();
		public final ArrayList<String> requestedPermissions = new ArrayList<String>();
	}

	/** INSTALL_SUCCEEDED after a good parse, else the reason of the last failure. */
	public int getParseError() {
		return parseError;
	}

	/** Parses the running app's own manifest. */
	public Package parsePackage(Context context, boolean decompressXML, boolean isShell, int flags) {
		if (decompressXML) {
			// The running app's sourceDir is its own apk, so the decoding path reads the same
			// manifest the framework would.
			return parsePackage(context, new File(context.getApplicationInfo().sourceDir), true, isShell, flags);
		}
		// Cleared before the read so that an earlier failure is not reported for this call.
		parseError = INSTALL_SUCCEEDED;
		XmlResourceParser parser = null;
		try {
			parser = context.getAssets().openXmlResourceParser(MANIFEST);
			return readPackage(readTree(parser), context.getApplicationInfo().sourceDir);
		} catch (Exception ex) {
			return failed(INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION, context.getPackageName(), ex);
		} finally {
			// The parser is closed whether readPackage returns or throws.
			if (parser != null) {
				parser.close();
			}
		}
	}

	/** Parses the manifest of the given apk or iap file. */
	public Package parsePackage(Context context, File apk, boolean decompressXML, boolean isShell, int flags) {
		parseError = INSTALL_SUCCEEDED;
		if (apk == null || !apk.isFile()) {
			return failed(INSTALL_PARSE_FAILED_NOT_APK, String.valueOf(apk), null);
		}
		try {
			Node manifest;
			if (decompressXML) {
				manifest = decompress(apk);
			} else {
				AssetManager assets = AssetManager.class.newInstance();
				// addAssetPath is reached by reflection and returns the cookie of the added path,
				// or 0 when the path could not be added; the cookie then selects which path the
				// manifest is opened from.
				int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets,
						apk.getAbsolutePath());
				if (cookie == 0) {
					return failed(INSTALL_PARSE_FAILED_NOT_APK, apk.getAbsolutePath(), null);
				}
				XmlResourceParser parser = assets.openXmlResourceParser(cookie, MANIFEST);
				try {
					manifest = readTree(parser);
				} finally {
					parser.close();
				}
			}
			return readPackage(manifest, apk.getAbsolutePath());
		} catch (Exception ex) {
			// Any exception, whether from reflection, I/O or decoding, ends as
			// UNEXPECTED_EXCEPTION with null returned.
			return failed(INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION, apk.getAbsolutePath(), ex);
		}
	}

	/**
	 * Always returns null, so callers can return its result directly; ex may be null when there is
	 * no exception to log.
	 */
	private Package failed(int error, String what, Exception ex) {
		parseError = error;
		Log.e(TAG, "Failed to parse the manifest of " + what + " (" + error + ")", ex);
		return null;
	}

	/**
	 * Reads the signatures of every entry of the jar. All entries but META-INF must be signed by
	 * the same certificates; these are added to signatures.
	 */
	public static int collectCertificates(String path, ArrayList<Signature> signatures) {
		Certificate[] certs = null;
		JarFile jar = null;
		try {
			// Opening with verification on makes each entry's certificates available once that
			// entry has been read.
			jar = new JarFile(path, true);
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// META-INF holds the signature files themselves, which are not signed entries, so
				// they are skipped.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				InputStream in = jar.getInputStream(entry);
				while (in.read(buffer) != -1) {
					// The certificates are known only once the entry has been read to its end.
				}
				in.close();
				Certificate[] entryCerts = entry.getCertificates();
				if (entryCerts == null || entryCerts.length == 0) {
					return INSTALL_PARSE_FAILED_NO_CERTIFICATES;
				}
				// Compared as sets, so the same certificates in another order still match; the
				// first entry fixes the set that every later entry must equal.
				if (certs == null) {
					certs = entryCerts;
				} else if (!new HashSet<Certificate>(Arrays.asList(certs))
						.equals(new HashSet<Certificate>(Arrays.asList(entryCerts)))) {
					return INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES;
				}
			}
			// An archive whose only entries are directories or META-INF files has no certificates
			// to report.
			if (certs == null) {
				return INSTALL_PARSE_FAILED_NO_CERTIFICATES;
			}
			// Signatures are added only after every entry has matched, so on any failure the list
			// is left as it was.
			for (Certificate cert : certs) {
				signatures.add(new Signature(cert.getEncoded()));
			}
			return INSTALL_SUCCEEDED;
		} catch (Exception ex) {
			Log.e(TAG, "Failed to read the certificates of " + path, ex);
			return INSTALL_PARSE_FAILED_NO_CERTIFICATES;
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	// ---- The manifest as a tree, read through either mode ----

	private static final int TYPE_NULL = 0x00;
	/**
	 * The values match the data-type byte of Android's binary XML values, so both reading modes
	 * fill Attr.type the same way.
	 */
	private static final int TYPE_REFERENCE = 0x01;
	private static final int TYPE_STRING = 0x03;
	private static final int TYPE_FLOAT = 0x04;
	private static final int TYPE_INT_DEC = 0x10;
	private static final int TYPE_INT_HEX = 0x11;
	private static final int TYPE_INT_BOOLEAN = 0x12;

	static final class Attr {
		String namespace;
		String name;
		int type;
		int data;
		String string;

		String asString() {
			switch (type) {
			case TYPE_STRING:
				return string;
			case TYPE_REFERENCE:
				return "@" + data;
			case TYPE_INT_BOOLEAN:
				return data != 0 ? "true" : "false";
			case TYPE_FLOAT:
				return Float.toString(Float.intBitsToFloat(data));
			case TYPE_INT_HEX:
				return "0x" + Integer.toHexString(data);
			default:
				return string != null ? string : Integer.toString(data);
			}
		}

		int asInt() {
			// Only string-typed values are parsed, with decode, so "0x10" and "16" both give 16;
			// other types hand back the raw data.
			return type == TYPE_STRING ? Integer.decode(string.trim()) : data;
		}

		boolean asBoolean() {
			return type == TYPE_STRING ? Boolean.parseBoolean(string) : data != 0;
		}
	}

	static final class Node {
		final String name;
		final ArrayList<Attr> attrs = new ArrayList<Attr>();
		final ArrayList<Node> children = new ArrayList<Node>();

		Node(String name) {
			this.name = name;
		}

		/**
		 * Matches attributes with no namespace or the android namespace, so "name" finds
		 * android:name; the first match wins.
		 */
		Attr attr(String name) {
			for (Attr attr : attrs) {
				if (name.equals(attr.name) && (attr.namespace == null || attr.namespace.length() == 0
						|| ANDROID_NS.equals(attr.namespace))) {
					return attr;
				}
			}
			return null;
		}

		String string(String name) {
			Attr attr = attr(name);
			return attr == null ? null : attr.asString();
		}

		int integer(String name, int defaultValue) {
			Attr attr = attr(name);
			return attr == null ? defaultValue : attr.asInt();
		}

		boolean bool(String name, boolean defaultValue) {
			Attr attr = attr(name);
			return attr == null ? defaultValue : attr.asBoolean();
		}

		int resource(String name) {
			Attr attr = attr(name);
			// Only references give an id; a literal value gives 0, just like a missing attribute.
			return attr != null && attr.type == TYPE_REFERENCE ? attr.data : 0;
		}
	}

	/** Reads the framework's parser; types are known for references, the rest is read off the text. */
	private static Node readTree(XmlResourceParser parser) throws Exception {
		// The open elements in order from the root; the last entry is the parent of the next start
		// tag.
		ArrayList<Node> stack = new ArrayList<Node>();
		Node root = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				Node node = new Node(parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					Attr attr = new Attr();
					attr.namespace = parser.getAttributeNamespace(i);
					attr.name = parser.getAttributeName(i);
					int resource = parser.getAttributeResourceValue(i, 0);
					String text = parser.getAttributeValue(i);
					// A non-zero resource id marks a reference, which is typed as such and keeps
					// the id rather than the text.
					if (resource != 0) {
						attr.type = TYPE_REFERENCE;
						attr.data = resource;
					} else if ("true".equals(text) || "false".equals(text)) {
						attr.type = TYPE_INT_BOOLEAN;
						attr.data = "true".equals(text) ? 1 : 0;
					} else if (text != null && text.matches("-?\\d{1,9}|0x[0-9a-fA-F]{1,8}")) {
						attr.type = text.startsWith("0x") ? TYPE_INT_HEX : TYPE_INT_DEC;
						attr.data = (int) Long.decode(text).longValue();
					} else {
						attr.type = TYPE_STRING;
						attr.string = text;
					}
					node.attrs.add(attr);
				}
				if (root == null) {
					root = node;
				} else {
					stack.get(stack.size() - 1).children.add(node);
				}
				stack.add(node);
			} else if (event == XmlPullParser.END_TAG) {
				// Each end tag pops its open element, so nesting in the tree follows nesting in
				// the XML.
				stack.remove(stack.size() - 1);
			}
		}
		// Null when the parser saw no start tag; readPackage rejects a null tree.
		return root;
	}

	/** Decodes the binary AndroidManifest.xml in the zip by hand. */
	private static Node decompress(File apk) throws IOException {
		ZipFile zip = new ZipFile(apk);
		try {
			ZipEntry entry = zip.getEntry(MANIFEST);
			if (entry == null) {
				// parsePackage reports this as an unexpected exception.
				throw new IOException("No " + MANIFEST + " in " + apk);
			}
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			in.close();
			// Binary XML stores every number little-endian, so the byte order is set before any
			// read.
			return decodeBinaryXml(ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
		} finally {
			zip.close();
		}
	}

	private static final int CHUNK_XML = 0x0003;
	private static final int CHUNK_STRING_POOL = 0x0001;
	private static final int CHUNK_START_ELEMENT = 0x0102;
	private static final int CHUNK_END_ELEMENT = 0x0103;

	static Node decodeBinaryXml(ByteBuffer buf) throws IOException {
		// The first chunk header must be the XML file chunk. Its header size at offset 2 is where
		// the first inner chunk starts, and its total size at offset 4 bounds the walk.
		if ((buf.getShort(0) & 0xffff) != CHUNK_XML) {
			throw new IOException("Not a binary XML file");
		}
		String[] strings = new String[0];
		ArrayList<Node> stack = new ArrayList<Node>();
		Node root = null;
		int pos = buf.getShort(2) & 0xffff;
		// Also bounded by the buffer's limit, so a header that claims more bytes than were read
		// cannot push reads past the end.
		int end = Math.min(buf.getInt(4), buf.limit());
		// Every chunk starts with its type (2 bytes), header size (2) and total size (4), hence
		// the 8-byte minimum before one is read.
		while (pos + 8 <= end) {
			int type = buf.getShort(pos) & 0xffff;
			int headerSize = buf.getShort(pos + 2) & 0xffff;
			int size = buf.getInt(pos + 4);
			// A size below its own header would keep pos from moving forward, so the loop would
			// never end.
			if (size < 8) {
				throw new IOException("Bad chunk size " + size);
			}
			if (type == CHUNK_STRING_POOL) {
				// String indexes in later chunks refer to this pool; an element that comes before
				// any pool finds no strings and gets null names.
				strings = readStringPool(buf, pos);
			} else if (type == CHUNK_START_ELEMENT) {
				// The element's fixed fields start after its header: ext+4 holds the name index,
				// and ext+8, ext+10 and ext+12 hold the attributes' start, the size of each and
				// their count.
				int ext = pos + headerSize;
				Node node = new Node(string(strings, buf.getInt(ext + 4)));
				int attrStart = buf.getShort(ext + 8) & 0xffff;
				int attrSize = buf.getShort(ext + 10) & 0xffff;
				int attrCount = buf.getShort(ext + 12) & 0xffff;
				for (int i = 0; i < attrCount; i++) {
					// Each attribute record holds the namespace index at 0, the name index at 4
					// and the raw string index at 8, then a typed value whose type byte sits at 15
					// and data at 16.
					int a = ext + attrStart + i * attrSize;
					Attr attr = new Attr();
					attr.namespace = string(strings, buf.getInt(a));
					attr.name = string(strings, buf.getInt(a + 4));
					attr.string = string(strings, buf.getInt(a + 8));
					attr.type = buf.get(a + 15) & 0xff;
					attr.data = buf.getInt(a + 16);
					// For a string-typed value the data is a pool index, so the text is replaced
					// by that string. A null-typed value is kept as a string holding the raw text,
					// which may itself be null.
					if (attr.type == TYPE_STRING) {
						attr.string = string(strings, attr.data);
					} else if (attr.type == TYPE_NULL) {
						attr.type = TYPE_STRING;
					}
					node.attrs.add(attr);
				}
				if (root == null) {
					root = node;
				} else if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).children.add(node);
				}
				stack.add(node);
			} else if (type == CHUNK_END_ELEMENT && !stack.isEmpty()) {
				stack.remove(stack.size() - 1);
			}
			// Moves on by the chunk's full size, so chunk types not handled above, such as
			// namespace or resource-map chunks, are skipped whole.
			pos += size;
		}
		if (root == null) {
			throw new IOException("Empty manifest");
		}
		return root;
	}

	private static String string(String[] strings, int index) {
		// An out-of-range index, including -1 for "no string", gives null.
		return index >= 0 && index < strings.length ? strings[index] : null;
	}

	private static String[] readStringPool(ByteBuffer buf, int chunk) {
		// Header fields of the pool: the string count is at 8, the flags at 16 (0x100 marks UTF-8)
		// and the offset of the string data at 20; the offset table follows the header.
		int count = buf.getInt(chunk + 8);
		boolean utf8 = (buf.getInt(chunk + 16) & 0x100) != 0;
		int stringsStart = chunk + buf.getInt(chunk + 20);
		int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
		String[] strings = new String[count];
		for (int i = 0; i < count; i++) {
			int p = stringsStart + buf.getInt(offsets + i * 4);
			if (utf8) {
				p += (buf.get(p) & 0x80) != 0 ? 2 : 1; // length in characters
				// The byte length follows the character length, and the bytes are copied by it. A
				// set high bit means it spans two bytes, so 0x81 0x05 gives (1 << 8) | 5 = 261.
				int length = buf.get(p) & 0xff;
				if ((length & 0x80) != 0) {
					length = ((length & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
					p += 2;
				} else {
					p += 1;
				}
				byte[] bytes = new byte[length];
				for (int j = 0; j < length; j++) {
					bytes[j] = buf.get(p + j);
				}
				strings[i] = new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
			} else {
				// UTF-16 lengths count chars, and a set high bit joins two 16-bit words, so 0x8001
				// then 0x0002 gives (1 << 16) | 2 = 65538.
				int length = buf.getShort(p) & 0xffff;
				if ((length & 0x8000) != 0) {
					length = ((length & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
					p += 4;
				} else {
					p += 2;
				}
				char[] chars = new char[length];
				for (int j = 0; j < length; j++) {
					// Each char is read in the buffer's little-endian order, two bytes apart.
					chars[j] = buf.getChar(p + j * 2);
				}
				strings[i] = new String(chars);
			}
		}
		return strings;
	}

	// ---- From the tree to a Package ----

	private Package readPackage(Node manifest, String sourcePath) {
		// The root must be a manifest element with a package attribute; anything else is treated
		// as a bad manifest rather than an exception.
		if (manifest == null || !"manifest".equals(manifest.name) || manifest.string("package") == null) {
			parseError = INSTALL_PARSE_FAILED_BAD_MANIFEST;
			Log.e(TAG, "No manifest with a package in " + sourcePath);
			return null;
		}
		Package pkg = new Package();
		pkg.packageName = manifest.string("package");
		pkg.mVersionCode = manifest.integer("versionCode", 0);
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg.packageName;
		ai.sourceDir = sourcePath;
		ai.publicSourceDir = sourcePath;
		ai.enabled = true;
		pkg.applicationInfo = ai;
		// Children are read in document order. readApplication therefore sees the targetSdkVersion
		// from uses-sdk only when uses-sdk comes before application; otherwise the target is still
		// 0 there.
		for (Node child : manifest.children) {
			if ("uses-sdk".equals(child.name)) {
				pkg.minSDK = child.integer("minSdkVersion", 1);
				// Without a target, the target equals the minimum: minSdkVersion 9 alone gives a
				// target of 9.
				ai.targetSdkVersion = child.integer("targetSdkVersion", pkg.minSDK);
			} else if ("uses-permission".equals(child.name) && child.string("name") != null) {
				pkg.requestedPermissions.add(child.string("name"));
			} else if ("application".equals(child.name)) {
				readApplication(pkg, child);
			}
		}
		return pkg;
	}

	private void readApplication(Package pkg, Node app) {
		ApplicationInfo ai = pkg.applicationInfo;
		ai.className = className(pkg.packageName, app.string("name"));
		ai.name = ai.className;
		ai.theme = app.resource("theme");
		ai.icon = app.resource("icon");
		ai.labelRes = app.resource("label");
		if (ai.labelRes == 0) {
			ai.nonLocalizedLabel = app.string("label");
		}
		ai.enabled = app.bool("enabled", true);
		// The default follows the target: a target of 14 or more turns it on, so a target of 9
		// leaves it off unless the attribute says otherwise.
		ai.hardwareAccelerated = app.bool("hardwareAccelerated", ai.targetSdkVersion >= 14);
		String appProcess = processName(pkg.packageName, app.string("process"));
		// An application without a process of its own runs in the process named after its package.
		ai.processName = appProcess == null ? pkg.packageName : appProcess;
		ai.metaData = metaData(app, null);
		for (Node child : app.children) {
			Component<?> component;
			if ("activity".equals(child.name)) {
				Activity activity = new Activity();
				readActivityInfo(pkg, child, activity.info);
				activity.proxyType = ProxyClassEnums.ActivityProxyClassesEnum.getEnum(proxyName(activity.info.name, ACTIVITY_PROXIES));
				pkg.activities.add(activity);
				component = activity;
			} else if ("receiver".equals(child.name)) {
				Receiver receiver = new Receiver();
				readActivityInfo(pkg, child, receiver.info);
				// Receivers are read with readActivityInfo just like activities, but are checked
				// against their own set of proxy names.
				receiver.proxyType = ProxyClassEnums.ReceiverProxyClassesEnum.getEnum(proxyName(receiver.info.name, RECEIVER_PROXIES));
				pkg.receivers.add(receiver);
				component = receiver;
			} else if ("service".equals(child.name)) {
				Service service = new Service();
				readComponentInfo(pkg, child, service.info);
				service.proxyType = ProxyClassEnums.ServiceProxyClassesEnum.getEnum(proxyName(service.info.name, SERVICE_PROXIES));
				pkg.services.add(service);
				component = service;
			} else if ("provider".equals(child.name)) {
				Provider provider = new Provider();
				readComponentInfo(pkg, child, provider.info);
				provider.info.authority = child.string("authorities");
				provider.info.grantUriPermissions = child.bool("grantUriPermissions", false);
				provider.info.readPermission = child.string("readPermission");
				provider.info.writePermission = child.string("writePermission");
				provider.proxyType = ProxyClassEnums.ProviderProxyClassesEnum.getEnum(proxyName(provider.info.name, PROVIDER_PROXIES));
				pkg.providers.add(provider);
				component = provider;
			} else {
				// Other children, such as the application's meta-data, are skipped here; that
				// meta-data was already read above.
				continue;
			}
			// Meta-data and intent filters are read the same way for all four component kinds.
			component.metaData = metaData(child, component.info);
			component.info.metaData = component.metaData;
			for (Node filter : child.children) {
				if ("intent-filter".equals(filter.name)) {
					component.intents.add(intentFilter(filter));
				}
			}
		}
	}

	private static void readComponentInfo(Package pkg, Node node, ComponentInfo info) {
		ApplicationInfo ai = pkg.applicationInfo;
		info.applicationInfo = ai;
		info.packageName = pkg.packageName;
		info.name = className(pkg.packageName, node.string("name"));
		String process = processName(pkg.packageName, node.string("process"));
		// A component's own process wins. Otherwise it inherits the application's process only
		// when that differs from the package name: with package a.b and application process ":bg",
		// a component without one gets "a.b:bg", while under the default process it stays null.
		info.processName = process != null ? process
				: (ai.processName == null || ai.processName.equals(pkg.packageName) ? null : ai.processName);
		info.enabled = node.bool("enabled", true);
		// Any child element, meta-data included, makes the default true, not only an intent
		// filter.
		info.exported = node.bool("exported", !node.children.isEmpty());
		info.icon = node.resource("icon");
		info.labelRes = node.resource("label");
		if (info.labelRes == 0) {
			info.nonLocalizedLabel = node.string("label");
		}
	}

	private static void readActivityInfo(Package pkg, Node node, ActivityInfo info) {
		readComponentInfo(pkg, node, info);
		info.theme = node.resource("theme");
		// Missing attributes take the platform defaults: the standard launch mode and an
		// unspecified orientation.
		info.launchMode = node.integer("launchMode", android.content.pm.ActivityInfo.LAUNCH_MULTIPLE);
		info.screenOrientation = node.integer("screenOrientation",
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		info.configChanges = node.integer("configChanges", 0);
		info.uiOptions = node.integer("uiOptions", 0);
		info.taskAffinity = node.string("taskAffinity");
		// className resolves the parent the same way as the activity itself, and gives null when
		// the attribute is absent.
		info.parentActivityName = className(pkg.packageName, node.string("parentActivityName"));
		// Left null when the attribute is absent, so that the application's setting can apply; an
		// explicit value is stored either way.
		if (node.attr("hardwareAccelerated") != null) {
			info.hardwareAccelerated = node.bool("hardwareAccelerated", false);
		}
	}

	private static Bundle metaData(Node node, ComponentInfo info) {
		Bundle bundle = null;
		for (Node child : node.children) {
			// Entries without a name are skipped, and the bundle is created only at the first
			// named entry, so a node with none gives null.
			if (!"meta-data".equals(child.name) || child.string("name") == null) {
				continue;
			}
			if (bundle == null) {
				bundle = new Bundle();
			}
			String key = child.string("name");
			Attr value = child.attr("value");
			if (value == null) {
				// Without a value attribute, the entry stores the resource id, which is 0 when
				// resource is missing too or is not a reference.
				bundle.putInt(key, child.resource("resource"));
			} else if (value.type == TYPE_INT_BOOLEAN) {
				bundle.putBoolean(key, value.data != 0);
			} else if (value.type == TYPE_FLOAT) {
				bundle.putFloat(key, Float.intBitsToFloat(value.data));
			} else if (value.type == TYPE_STRING) {
				bundle.putString(key, value.string);
			} else {
				// References, decimal and hex integers and any other typed values all end up as
				// ints here.
				bundle.putInt(key, value.data);
			}
		}
		return bundle;
	}

	private static IntentFilter intentFilter(Node node) {
		IntentFilter filter = new IntentFilter();
		// Priority defaults to 0; a non-numeric text value throws from asInt, which fails the
		// whole parse.
		filter.setPriority(node.integer("priority", 0));
		for (Node child : node.children) {
			if ("action".equals(child.name)) {
				filter.addAction(child.string("name"));
			} else if ("category".equals(child.name)) {
				filter.addCategory(child.string("name"));
			} else if ("data".equals(child.name)) {
				if (child.string("scheme") != null) {
					filter.addDataScheme(child.string("scheme"));
				}
				if (child.string("host") != null) {
					// port is null when the attribute is absent.
					filter.addDataAuthority(child.string("host"), child.string("port"));
				}
				if (child.string("path") != null) {
					filter.addDataPath(child.string("path"), PatternMatcher.PATTERN_LITERAL);
				}
				if (child.string("pathPrefix") != null) {
					filter.addDataPath(child.string("pathPrefix"), PatternMatcher.PATTERN_PREFIX);
				}
				if (child.string("pathPattern") != null) {
					filter.addDataPath(child.string("pathPattern"), PatternMatcher.PATTERN_SIMPLE_GLOB);
				}
				if (child.string("mimeType") != null) {
					// A mime type that IntentFilter rejects is logged and skipped, and the rest of
					// the filter stays in place.
					try {
						filter.addDataType(child.string("mimeType"));
					} catch (IntentFilter.MalformedMimeTypeException ex) {
						Log.w(TAG, "Ignoring the bad mime type " + child.string("mimeType"));
					}
				}
			}
		}
		return filter;
	}

	/** ".Main" and "Main" in package a.b give "a.b.Main"; a name with a dot inside is kept. */
	private static String className(String packageName, String name) {
		// Absent or empty names give null, and that null is stored as the component's class name.
		if (name == null || name.length() == 0) {
			return null;
		}
		if (name.startsWith(".")) {
			return packageName + name;
		}
		// Only a name with no dot at all gets the package put in front; "sub.Main" is kept as it
		// is, not made "a.b.sub.Main".
		return name.indexOf('.') < 0 ? packageName + "." + name : name;
	}

	/** ":remote" in package a.b gives "a.b:remote"; no process gives null. */
	private static String processName(String packageName, String process) {
		if (process == null || process.length() == 0) {
			return null;
		}
		// A name without the leading colon is a full process name and is kept unchanged.
		return process.startsWith(":") ? packageName + process : process;
	}

	/**
	 * The proxy name (such as "ActivityProxy") of a component class: the class itself when it is
	 * one of the framework's proxies, else the nearest such superclass. A class that cannot be
	 * loaded here (a target's own, or a placeholder not built yet) is known by its simple name,
	 * less any number at its end, such as ActivityProxy2.
	 */
	private static String proxyName(String className, Set<String> proxyNames) {
		if (className == null) {
			return null;
		}
		// Proxies are looked for only in the package of ProxyClassEnums, so a class with the same
		// simple name elsewhere does not count.
		String proxyPackage = ProxyClassEnums.class.getPackage().getName() + ".";
		Class<?> clazz;
		try {
			// Loading without initializing keeps the class's static code from running during
			// parsing.
			clazz = Class.forName(className, false, PackageParser.class.getClassLoader());
		} catch (Throwable notHere) {
			// Only trailing digits are dropped: "ActivityProxy12" gives "ActivityProxy", while
			// "Proxy2Activity" stays as it is.
			String simple = className.substring(className.lastIndexOf('.') + 1).replaceAll("\\d+$", "");
			return proxyNames.contains(simple) ? simple : null;
		}
		// Walks up from the class itself, so a class that extends a proxy through any number of
		// levels still reports that proxy's name; running out of superclasses without a match
		// gives null.
		for (; clazz != null; clazz = clazz.getSuperclass()) {
			String name = clazz.getName();
			if (name.startsWith(proxyPackage) && proxyNames.contains(name.substring(proxyPackage.length()))) {
				return name.substring(proxyPackage.length());
			}
		}
		return null;
	}

	/**
	 * Filled once from the enum values in the static block below and only read afterwards, when
	 * components are matched.
	 */
	private static final Set<String> ACTIVITY_PROXIES = new HashSet<String>();
	private static final Set<String> SERVICE_PROXIES = new HashSet<String>();
	private static final Set<String> PROVIDER_PROXIES = new HashSet<String>();
	private static final Set<String> RECEIVER_PROXIES = new HashSet<String>();
	static {
		for (ProxyClassEnums.ActivityProxyClassesEnum value : ProxyClassEnums.ActivityProxyClassesEnum.values()) {
			ACTIVITY_PROXIES.add(value.getName());
		}
		for (ProxyClassEnums.ServiceProxyClassesEnum value : ProxyClassEnums.ServiceProxyClassesEnum.values()) {
			SERVICE_PROXIES.add(value.getName());
		}
		for (ProxyClassEnums.ProviderProxyClassesEnum value : ProxyClassEnums.ProviderProxyClassesEnum.values()) {
			PROVIDER_PROXIES.add(value.getName());
		}
		for (ProxyClassEnums.ReceiverProxyClassesEnum value : ProxyClassEnums.ReceiverProxyClassesEnum.values()) {
			RECEIVER_PROXIES.add(value.getName());
		}
	}
}
