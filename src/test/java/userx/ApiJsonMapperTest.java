/*
 * Checks the JSON mapping of requests and answers, using the context that SampleApp sets up. The
 * first test builds two requests and reads back their fields, then parses a config answer and an
 * upload-meta answer. The second test covers an error answer, a missing status and an unknown
 * status.
 */
package userx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;
import sample.SampleApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApp.class)
public class ApiJsonMapperTest {

    @Test
    public void mapsRequestsAndAnswers() throws Exception {
        Context context = ServiceLocator.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The request reads app and device values from the context, so the expected values are
        // computed from the same context rather than written as fixed numbers.
        JSONObject json = new JSONObject(ApiJsonMapper.toJson(new ClientConfigsRequest(context)));
        assertEquals(context.getPackageName(), json.getString("appPackage"));
        // Matches the key that SampleApp passes to ServiceLocator.init.
        assertEquals("sample-api-key", json.getString("apiKey"));
        assertEquals(metrics.widthPixels, json.getInt("screenWidth"));
        // Height in dp is truncated: e.g. 800 px at density 1.5 gives 533.
        assertEquals((int) (metrics.heightPixels / metrics.density), json.getInt("screenHeightDp"));
        assertEquals("ANDROID", json.getString("osName"));
        assertEquals(220, json.getInt("sdkVersionCode"));
        // getDeviceIdV2 returns the stored id on later calls, so it must equal the id placed in
        // the request.
        assertEquals(UrlUtils.getDeviceIdV2(), json.getString("deviceIdV2"));
        assertEquals("abc", new JSONObject(ApiJsonMapper.toJson(new UploadAppIconRequest(context, "abc"))).getString("iconBase64"));

        // Only fps, sendingMethod and blocked are given; the expected string shows every other
        // field at false or 0, except allowTriggerMode, which is true.
        String data = "{\"status\":\"OK\",\"data\":{\"fps\":5,\"sendingMethod\":\"WIFI\",\"blocked\":true}}";
        assertEquals("ClientConfigsResponse{allowSaveVideo=false, sendingMethod=WIFI, fps=5, crashlyticsEnabled=false, "
                        + "googleAnalyticsEnabled=false, needToUploadAppIcon=false, allowRecordSession=false, manualVideoRecordEnabled=false, "
                        + "debug=false, screensCompareDisabled=false, blocked=true, blockingDuration=0, allowTriggerMode=true}",
                ApiJsonMapper.parseClientConfigResponse(new JSONObject(data)).getData().toString());
        // getData is cast to UploadMetaApiResponse, the type this test expects the parser to
        // return.
        BaseApiResponse meta = ApiJsonMapper.parseUploadMetaResponse(new JSONObject("{\"status\":\"OK\",\"data\":{\"canUploadVideo\":true}}"));
        assertTrue(((UploadMetaApiResponse) meta.getData()).isCanUploadVideo());
    }

    @Test
    public void errorAnswers() throws Exception {
        // An ERR answer keeps its error code and yields no data, even though a data object is
        // present.
        BaseApiResponse err = ApiJsonMapper.parseClientConfigResponse(
                new JSONObject("{\"status\":\"ERR\",\"errorCode\":\"INVALID_API_KEY\",\"data\":{\"fps\":5}}"));
        assertEquals(ErrorCode.INVALID_API_KEY, err.getErrorCode());
        assertNull(err.getData());
        // With no status field, the parsed status is ERR.
        assertEquals(Status.ERR, ApiJsonMapper.parseUploadMetaResponse(new JSONObject("{\"data\":{}}")).getStatus());
        try {
            // An unknown status must raise IllegalArgumentException; reaching the next line fails
            // the test.
            ApiJsonMapper.parseClientConfigResponse(new JSONObject("{\"status\":\"MAYBE\"}"));
            throw new AssertionError("an unknown status must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
