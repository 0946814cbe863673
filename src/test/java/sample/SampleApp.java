package sample;

import android.app.Application;

import userx.ServiceLocator;

/**
 * A sample app: its onCreate is where an app starts the library.
 */
public class SampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ApiJsonMapperTest expects this same key as apiKey.
        ServiceLocator.init(this, "sample-api-key");
    }
}
