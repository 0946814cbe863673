/*
 * Uploads the application icon. The icon is drawn to a bitmap, PNG-encoded and Base64-encoded into
 * an UploadAppIconRequest, then posted as JSON to the API server's uploadAppIcon endpoint. Every
 * failure, including OutOfMemoryError while building the bitmap, is logged and swallowed, so the
 * caller gets no result.
 */
package userx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pro.userx.DisplayScale;
import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.UploadAppIconRequest;

public class IconUploadTask extends BaseUploadTask {

    public IconUploadTask(Context context) {
        super(context);
    }

    public void uploadIcon() {
        UserXLog.logInfoAlways("Upload icon");
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            Bitmap bitmap = BitmapCapturer.toBitmap(icon);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            // Base64.DEFAULT inserts line breaks, which become escaped newlines inside the JSON
            // string value.
            String imageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            UploadAppIconRequest request = new UploadAppIconRequest(context, imageBase64);
            URL url = new URL(DisplayScale.getApiServerUrl(RefreshRateProvider.getApiKey()) + "api/uploadAppIcon");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Applies the shared connection setup for the task's secure flag before the request
            // options below are set.
            configureConnection(conn, this.secure);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Api-Key", RefreshRateProvider.getApiKey());
            conn.setRequestProperty("Sdk-Version", String.valueOf(BaseApiRequest.SDK_VERSION_CODE));
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Close");
            conn.setDoInput(true);
            conn.connect();
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // If toJson returned null, getBytes throws NullPointerException, which the catch below
            // logs.
            wr.write(ApiJsonMapper.toJson(request).getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // The buffered body is sent when the response code is read.
            int respCode = conn.getResponseCode();
            // Any status other than 200 is logged as a failure, and the response body is never
            // read.
            if (respCode != 200) {
                UserXLog.logError("Upload icon error " + respCode);
                return;
            }
            UserXLog.logInfoAlways("Upload icon success");
        } catch (Exception | OutOfMemoryError e) {
            UserXLog.logThrowable("UploadIconTask", e);
        }
    }
}
