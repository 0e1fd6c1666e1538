/*
 * Maps template export formats between integer codes, name strings, file extensions and display
 * labels, and carries an optional key/value config per format parsed from JSON. Config comes in
 * through the resolve methods, which store it on the matching enum constant, and goes back out as
 * JSON through getConfigJsonString. Enum constants are single shared instances, so a config set by
 * one resolve call is seen by every holder of that constant until a later resolve replaces it.
 */
package com.drateria.sdk.model.biometrics.packaging;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IBiometricFormats {

    /**
     * Format to be used for the template exports
     */

    enum TemplateFormat {
        /**
         * Each constant's code is its constructor argument, here 0 to 6 in declaration order;
         * resolve(int, ...) looks constants up by this code.
         */
        FORMAT_VERIDFP(0),
        FORMAT_NIST(1),
        FORMAT_INTERPOL(2),
        FORMAT_ZIP(3),
        FORMAT_JSON(4),
        FORMAT_ISO_4_2005(5),
        FORMAT_ISO_2_2005(6);

        /**
         * Equals the seven constants declared above, but as a fixed literal it does not follow
         * changes to that list.
         */
        public static final int nStates = 7;

        private int code;

        /**
         * Package-private and mutable: written by both resolve(int, ...) overloads and by
         * resolve(String), and null until one of them sets it.
         */
        Map<String, Object> formatconfig;

        TemplateFormat(int i) {
            this.code = i;
        }

        public int getCode() {
            return this.code;
        }

        // Convert the saved format config (TemplateFormat) into a json string
        public String getConfigJsonString() {
            // Returns an empty string rather than null when no config has been set.
            return MaptoJsonString(formatconfig);
        }

        // Return TemplateFormat enum by code (int)
        static public TemplateFormat resolve(int what, String config_json) {
            // A null, empty or invalid JSON string leaves config null, which the overload below
            // then stores, clearing any earlier config on that constant; invalid JSON is only
            // logged, not thrown.
            Map<String, Object> config = null;
            if (config_json != null && !config_json.isEmpty()) {
                try {
                    config = JsonStringtoMap(config_json);
                } catch (JSONException je) {
                    Log.e("IBometricFormats", "Invalid json config string in resolve");
                }
            }
            return resolve(what, config);
        }

        // Return TemplateFormat enum by code (int)
        static public TemplateFormat resolve(int what, Map<String, Object> config_json) {
            // Linear search by code; an unknown code returns null and no constant's config is
            // touched. Example: resolve(1, map) returns FORMAT_NIST with map as its config.
            for (TemplateFormat temp : TemplateFormat.values())
                if (temp.code == what) {
                    temp.formatconfig = config_json;
                    return temp;
                }
            return null;
        }

        // Converts json string to Map used in the TemplateFormat enums
        static public Map<String, Object> JsonStringtoMap(String config_str) throws JSONException {
            Map<String, Object> map = new HashMap<String, Object>();
            // Malformed text makes this constructor throw JSONException, which both string-taking
            // resolve methods catch.
            JSONObject object = new JSONObject(config_str);

            for (Iterator<String> keysItr = object.keys(); keysItr.hasNext(); ) {
                String key = keysItr.next();
                // Only top-level keys are copied, with values as JSONObject.get returns them, so a
                // nested object or array stays a JSONObject or JSONArray rather than becoming a
                // Map or List.
                Object value = object.get(key);

                map.put(key, value);
            }

            return map;
        }

        // Converts Map (from TemplateFormat enums) to json string
        static public String MaptoJsonString(Map<String, Object> map) {
            if (map != null) {
                JSONObject object = new JSONObject(map);
                return object.toString();
            } else {
                return "";
            }
        }

        // Return TemplateFormat enum by format name (string). Optionally TemplateFormat preferences
        // could be specified in following format: VERIDFP;{key1: val1, key2: val2}
        public static TemplateFormat resolve(String formatString) {
            TemplateFormat format;
            // The limit of 2 splits only at the first semicolon, so the JSON part may itself
            // contain semicolons. Example: NIST;{"dpi":500} gives name NIST and config {dpi=500},
            // while ZIP alone gives one part. A null formatString throws NullPointerException
            // here.
            String[] parts = formatString.split(";", 2);

            String formatName = parts[0];
            // Names are matched exactly and case-sensitively; any other name, including an empty
            // one, throws IllegalArgumentException before any config is applied.
            switch (formatName) {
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
                case "JSON":
                    format = FORMAT_JSON;
                    break;
                case "ISO42005":
                    format = FORMAT_ISO_4_2005;
                    break;
                case "ISO22005":
                    format = FORMAT_ISO_2_2005;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid format: " + formatName);
            }

            try {
                // If config values are found
                if (parts.length == 2) {
                    String config = parts[1];
                    format.formatconfig = JsonStringtoMap(config);
                }
            } catch (JSONException je) {
                Log.e("IBometricFormats", "Invalid json config string in AndroidManifest");
            }

            return format;
        }

        /**
         * Return file extension for the specified format
         * @param format - TemplateFormat enum
         * @return file extension starting with dot i.e. .txt
         */
        public static String getExtension(TemplateFormat format) {
            String ext;
            // NIST, INTERPOL and both ISO formats share .an2, so the extension alone cannot tell
            // them apart. None of the seven constants reaches the default branch, and a null
            // format throws NullPointerException at the switch.
            switch (format) {
                case FORMAT_VERIDFP:
                    ext = ".veridfp";
                    break;
                case FORMAT_NIST:
                    ext = ".an2";
                    break;
                case FORMAT_INTERPOL:
                    ext = ".an2";
                    break;
                case FORMAT_ZIP:
                    ext = ".zip";
                    break;
                case FORMAT_ISO_4_2005:
                    ext = ".an2";
                    break;
                case FORMAT_ISO_2_2005:
                    ext = ".an2";
                    break;
                case FORMAT_JSON:
                    ext = ".txt";
                    break;
                default:
                    ext = ".unknown";
            }
            return ext;
        }

        /**
         * Return human readable format name
         * @param format - TemplateFormat enum
         * @return human readable format name, i.e. Veridium FP, Interpol ...
         */
        public static String resolveFriendly(TemplateFormat format) {
            String friendlyName;
            // Differs from resolveFriendlyForTouchlessShowcase only in the (+8F) suffix on the
            // ZIP, ISO-4 and JSON labels; a null format throws NullPointerException at the switch.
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
                case FORMAT_ISO_2_2005:
                    friendlyName = "ISO-2 2005";
                    break;
                case FORMAT_JSON:
                    friendlyName = "JSON (+8F)";
                    break;
                default:
                    friendlyName = "Unknown";
            }
            return friendlyName;
        }

        /**
         * Return human readable format name
         * @param format - TemplateFormat enum
         * @return human readable format name, i.e. Veridium FP, Interpol ...
         */
        public static String resolveFriendlyForTouchlessShowcase(TemplateFormat format) {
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
                    friendlyName = "ZIP";
                    break;
                case FORMAT_ISO_4_2005:
                    friendlyName = "ISO-4 2005";
                    break;
                case FORMAT_ISO_2_2005:
                    friendlyName = "ISO-2 2005";
                    break;
                case FORMAT_JSON:
                    friendlyName = "JSON";
                    break;
                default:
                    friendlyName = "Unknown";
            }
            return friendlyName;
        }
    }



}
