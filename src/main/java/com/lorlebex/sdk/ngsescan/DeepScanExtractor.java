package com.lorlebex.sdk.ngsescan;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts deep-scan features from the binary AndroidManifest.xml inside an APK: requested
 * permissions, providers, used features, intent actions and the hosts of intent data.
 */
public class DeepScanExtractor {
	private static final int XML_TYPE = 0x00080003;
	private static final int START_TAG_TYPE = 0x00100102;
	private static final int TYPE_STRING = 0x03;

	/** Features in manifest order. The lists are never null. */
	public static class DeepScanFeatures {
		public List<String> permissions = new ArrayList<String>();
		public List<String> providers = new ArrayList<String>();
		public List<String> features = new ArrayList<String>();
		public List<String> intents = new ArrayList<String>();
		public List<String> networks = new ArrayList<String>();
	}

	/**
	 * Never throws: a missing file, a file that is not an APK or a malformed manifest gives empty
	 * lists. The context and hmc are not needed to read the manifest.
	 */
	public static DeepScanFeatures extract(Context context, String apkPath,
			String hmc) {
		try {
			return parse(readManifest(apkPath));
		} catch (Exception e) {
			return new DeepScanFeatures();
		}
	}

	private static byte[] readManifest(String apkPath) throws IOException {
		ZipFile zip = new ZipFile(apkPath);
		try {
			ZipEntry entry = zip.getEntry("AndroidManifest.xml");
			if (entry == null)
				throw new IOException("No AndroidManifest.xml in " + apkPath);
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			zip.close();
		}
	}

	/**
	 * The XML header chunk comes first, then the string pool. Every later chunk starts with its
	 * type and size; the resource-id map, namespace, end-tag and text chunks hold nothing
	 * collected here, so they are read whole and dropped.
	 */
	private static DeepScanFeatures parse(byte[] data) throws IOException {
		IntReader reader = new IntReader(new ByteArrayInputStream(data));
		ChunkUtil.readCheckType(reader, XML_TYPE);
		int end = reader.readInt();
		StringBlock strings = StringBlock.read(reader);

		DeepScanFeatures features = new DeepScanFeatures();
		while (reader.getPosition() < end) {
			int type = reader.readInt();
			int chunkSize = reader.readInt();
			int[] body = reader.readIntArray((chunkSize - 8) / 4);
			if (type == START_TAG_TYPE)
				readStartTag(body, strings, features);
		}
		return features;
	}

	/**
	 * body is the start-tag chunk after type and size: line number, comment, namespace, name,
	 * attributeStart | attributeSize << 16, attributeCount | idIndex << 16, classIndex |
	 * styleIndex << 16, then the attributes. attributeStart counts bytes from the namespace
	 * (body[2]). Each attribute is namespace, name, raw value, size | res0 << 16 | dataType << 24,
	 * data.
	 */
	private static void readStartTag(int[] body, StringBlock strings,
			DeepScanFeatures features) {
		String tag = strings.getString(body[3]);
		List<String> target;
		String attribute = "name";
		if ("uses-permission".equals(tag)
				|| "uses-permission-sdk-23".equals(tag)) {
			target = features.permissions;
		} else if ("provider".equals(tag)) {
			target = features.providers;
		} else if ("uses-feature".equals(tag)) {
			target = features.features;
		} else if ("action".equals(tag)) {
			target = features.intents;
		} else if ("data".equals(tag)) {
			target = features.networks;
			attribute = "host";
		} else {
			return;
		}

		int attributeStart = body[4] & 0xFFFF;
		int attributeSize = body[4] >>> 16;
		int attributeCount = body[5] & 0xFFFF;
		for (int i = 0; i != attributeCount; ++i) {
			int attributeOffset = 2 + attributeStart / 4 + i * (attributeSize / 4);
			if (!attribute.equals(strings.getString(body[attributeOffset + 1])))
				continue;
			String value = null;
			if (body[attributeOffset + 2] != -1)
				value = strings.getString(body[attributeOffset + 2]);
			else if ((body[attributeOffset + 3] >>> 24) == TYPE_STRING)
				value = strings.getString(body[attributeOffset + 4]);
			if (value != null)
				target.add(value);
		}
	}
}
