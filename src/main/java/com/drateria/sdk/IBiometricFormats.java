/*
 * Maps template formats to numeric codes, name strings, file extensions and display names, and
 * attaches an optional JSON config to each format. The config is stored on the enum constant
 * itself, so every resolve call that sets it changes it for all code holding that constant.
 * getConfigJsonString then serialises whichever config was set last.
 */
package com.drateria.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biometric template formats used for exporting/importing
 */
public interface IBiometricFormats {

	enum TemplateFormat {

		FORMAT_VERIDFP(0),
		FORMAT_NIST(1),
		FORMAT_INTERPOL(2),
		FORMAT_ZIP(3),
		FORMAT_JSON(4),
		FORMAT_ISO_4_2005(5);

		private int					code;
		/**
		 * Config shared by all users of this constant. It is null until a resolve call sets it,
		 * and each later call replaces it.
		 */
		Map<String, Object>	formatconfig;

		TemplateFormat(int code) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}

		public final String getConfigJsonString() {
			return MaptoJsonString(formatconfig);
		}

		/**
		 * Parses the JSON text, then delegates to the Map overload. Null, empty or unparseable
		 * text passes a null map, which clears any earlier config on the matched constant.
		 */
		public static TemplateFormat resolve(int code, String configJsonString) {
			Map<String, Object> config = null;
			if ((configJsonString != null) && (!configJsonString.isEmpty())) {
				try {
					config = JsonStringtoMap(configJsonString);
				} catch (JSONException e) {
					Log.e("IBometricFormats", "Invalid json config string in resolve");
				}
			}
			return resolve(code, config);
		}

		/**
		 * Scans the six constants by code. An unknown code such as 7 returns null and leaves every
		 * config as it was.
		 */
		public static TemplateFormat resolve(int code, Map<String, Object> configMap) {
			for (TemplateFormat format : TemplateFormat.values()) {
				if (format.code == code) {
					format.formatconfig = configMap;
					return format;
				}
			}
			return null;
		}

		/**
		 * Copies only the top-level keys; nested objects and arrays stay as JSONObject or
		 * JSONArray values.
		 */
		public static Map<String, Object> JsonStringtoMap(String configJsonString) throws JSONException {
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject jObject = new JSONObject(configJsonString);
			Iterator<?> keys = jObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				map.put(key, jObject.get(key));
			}
			return map;
		}

		/**
		 * A null map yields an empty string, which resolve(int, String) in turn treats as no
		 * config.
		 */
		public static String MaptoJsonString(Map<String, Object> configMap) {
			if (configMap != null) {
				JSONObject ob = new JSONObject(configMap);
				return ob.toString();
			}
			return "";
		}

		/**
		 * Splits on the first semicolon only, so "NIST;{...}" gives the name NIST and the config
		 * text {...}, and any semicolons inside the JSON stay in the config part. The name match
		 * is case-sensitive, and an unknown name throws IllegalArgumentException.
		 */
		public static TemplateFormat resolve(String formatString) {
			String[] parts = formatString.split(";", 2);
			TemplateFormat format;
			switch (parts[0]) {
				case "VERIDFP":
					format = FORMAT_VERIDFP;
					break;
				case "NIST":
					format = FORMAT_NIST;
					break;
				case "INTERPOL":
					format = FORMAT_INTERPOL;
					break;
				case "ZIP":
					format = FORMAT_ZIP;
					break;
				case "ISO42005":
					format = FORMAT_ISO_4_2005;
					break;
				case "JSON":
					format = FORMAT_JSON;
					break;
				default:
					throw new IllegalArgumentException("Invalid format: " + parts[0]);
			}

			try {
				// Config is replaced only when the split yields exactly two parts. Without a
				// config part the constant's earlier config remains.
				if (parts.length == 2)
					format.formatconfig = JsonStringtoMap(parts[1]);
			} catch (JSONException e) {
				Log.e("IBometricFormats", "Invalid json config string in AndroidManifest");
			}
			return format;
		}

		/**
		 * NIST, INTERPOL and ISO42005 all map to .an2, so the extension alone cannot tell these
		 * formats apart.
		 */
		public static String getExtension(TemplateFormat template) {
			String extension;
			switch (template) {
				case FORMAT_VERIDFP:
					extension = ".veridfp";
					break;
				case FORMAT_NIST:
					extension = ".an2";
					break;
				case FORMAT_INTERPOL:
					extension = ".an2";
					break;
				case FORMAT_ZIP:
					extension = ".zip";
					break;
				case FORMAT_ISO_4_2005:
					extension = ".an2";
					break;
				case FORMAT_JSON:
					extension = ".txt";
					break;
				default:
					extension = ".unknown";
					break;
			}
			return extension;
		}

		/**
		 * Helper for displaying friendly text for the template formats
		 */
		public static String resolveFriendly(TemplateFormat format) {
			String friendlyName;
			switch (format) {
				case FORMAT_VERIDFP:
					friendlyName = "Veridium FP";
					break;
				case FORMAT_NIST:
					friendlyName = "Nist";
					break;
				case FORMAT_INTERPOL:
					friendlyName = "Interpol";
					break;
				case FORMAT_ZIP:
					friendlyName = "ZIP (+8F)";
					break;
				case FORMAT_ISO_4_2005:
					friendlyName = "ISO-4 2005 (+8F)";
					break;
				case FORMAT_JSON:
					friendlyName = "JSON (+8F)";
					break;
				default:
					friendlyName = "Unknown";
					break;
			}
			return friendlyName;
		}

		/**
		 * Helper for displaying friendly text for the template formats in the touchless showcase
		 */
		public static String resolveFriendlyForTouchlessShowcase(TemplateFormat template) {
			String friendly;
			switch (template) {
				case FORMAT_VERIDFP:
					friendly = "Veridium FP";
					break;
				case FORMAT_NIST:
					friendly = "Nist";
					break;
				case FORMAT_INTERPOL:
					friendly = "Interpol";
					break;
				case FORMAT_ZIP:
					friendly = "ZIP";
					break;
				case FORMAT_ISO_4_2005:
					friendly = "ISO-4 2005";
					break;
				case FORMAT_JSON:
					friendly = "JSON";
					break;
				default:
					friendly = "Unknown";
					break;
			}
			return friendly;
		}

		public final static int nStates = 5;

	}
}
