/*
 * Converts between the API model objects and JSON. Requests are flattened field by field into a
 * JSONObject and returned as text. Server responses are read from a stream into a JSONObject and
 * then mapped to response models. The icon and config request variants reuse the base request
 * serialization, and both response parsers share the same status and error code handling.
 */
package userx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ClientConfigsResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public class ApiJsonMapper {

    /**
     * Writes every base request field under a fixed key and returns the text. JSONObject.put drops
     * a key whose value is null. Any exception makes this return null instead of throwing.
     */
    public static String toJson(BaseApiRequest request) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("apiKey", request.getApiKey());
            jObject.put("appPackage", request.getAppPackage());
            jObject.put("apiVersion", request.getApiVersion());
            jObject.put("root", request.isRoot());
            jObject.put("deviceId", request.getDeviceId());
            jObject.put("deviceManufacturer", request.getDeviceManufacturer());
            jObject.put("deviceModel", request.getDeviceModel());
            jObject.put("appVersion", request.getAppVersion());
            jObject.put("androidSecurityPath", request.getAndroidSecurityPath());
            jObject.put("osVersion", request.getOsVersion());
            jObject.put("osName", request.getOsName());
            jObject.put("screenWidth", request.getScreenWidth());
            jObject.put("screenHeight", request.getScreenHeight());
            jObject.put("tablet", request.isTablet());
            jObject.put("screenWidthDp", request.getScreenWidthDp());
            jObject.put("screenHeightDp", request.getScreenHeightDp());
            jObject.put("sdkVersionCode", request.getSdkVersionCode());
            jObject.put("gaid", request.getGaid());
            jObject.put("userId", request.getUserId());
            jObject.put("manualMode", request.isManualMode());
            jObject.put("deviceIdV2", request.getDeviceIdV2());
            return jObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Config requests add no fields of their own, so they serialize as a plain base request.
     */
    public static String toJson(ClientConfigsRequest request) {
        return toJson((BaseApiRequest) request);
    }

    public static String toJson(UploadAppIconRequest request) {
        try {
            // Parses the base JSON back and adds the icon. If the base serialization returned
            // null, the JSONObject constructor throws, the exception is caught, and this method
            // returns null as well.
            JSONObject jObject = new JSONObject(toJson((BaseApiRequest) request));
            jObject.put("iconBase64", request.getIconBase64());
            return jObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole stream line by line with the default charset, adding a newline after each
     * line, then parses the result as one JSON object; a body that is not an object throws
     * JSONException. The reader, and with it the stream, is closed only when reading succeeds.
     */
    public static JSONObject parseJson(InputStream in) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder responseStrBuilder = new StringBuilder();
        String inputStr;
        while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr).append("\n");
        reader.close();
        return new JSONObject(responseStrBuilder.toString());
    }

    public static ClientConfigApiResponse parseClientConfigResponse(JSONObject jsonObject) {
        // A missing status becomes ERR; an unknown status name makes valueOf throw
        // IllegalArgumentException, which this method does not catch.
        Status status = Status.valueOf(jsonObject.optString("status", Status.ERR.name()));
        // The text null means no error code, both when the key is missing and when its JSON value
        // is null, since optString renders a JSON null as that text.
        String errorCodeStr = jsonObject.optString("errorCode", "null");
        ErrorCode errorCode = null;
        if (!"null".equals(errorCodeStr)) {
            errorCode = ErrorCode.valueOf(errorCodeStr);
        }
        ClientConfigsResponse data = null;
        // Data is read only for an OK status; otherwise, or when the data object is absent, the
        // response has null data. Each config field falls back to a default when missing, for
        // example fps 3 and allowTriggerMode true.
        if (status == Status.OK) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                data = new ClientConfigsResponse(
                        dataObject.optBoolean("allowSaveVideo", false),
                        SendingMethod.parse(dataObject.optString("sendingMethod", "ANY")),
                        dataObject.optInt("fps", 3),
                        dataObject.optBoolean("crashlyticsEnabled", false),
                        dataObject.optBoolean("googleAnalyticsEnabled", false),
                        dataObject.optBoolean("needToUploadAppIcon", false),
                        dataObject.optBoolean("allowRecordSession", false),
                        dataObject.optBoolean("manualVideoRecordEnabled", false),
                        dataObject.optBoolean("debug", false),
                        dataObject.optBoolean("screensCompareDisabled", false),
                        dataObject.optBoolean("blocked", false),
                        dataObject.optLong("blockingDuration", 0L),
                        dataObject.optBoolean("allowTriggerMode", true)
                );
            }
        }
        return new ClientConfigApiResponse(data, errorCode, status);
    }

    public static BaseApiResponse parseUploadMetaResponse(JSONObject jsonObject) {
        // Uses the same status and error code handling as parseClientConfigResponse, including
        // throwing on an unknown status or code name.
        Status status = Status.valueOf(jsonObject.optString("status", Status.ERR.name()));
        String errorCodeStr = jsonObject.optString("errorCode", "null");
        ErrorCode errorCode = null;
        if (!"null".equals(errorCodeStr)) {
            errorCode = ErrorCode.valueOf(errorCodeStr);
        }
        UploadMetaApiResponse data = null;
        if (status == Status.OK) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                // A missing canUploadVideo becomes false, which SessionUploadTask treats as the
                // server refusing video.
                data = new UploadMetaApiResponse(dataObject.optBoolean("canUploadVideo", false));
            }
        }
        return new BaseApiResponse(data, errorCode, status);
    }

}
