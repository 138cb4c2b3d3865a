package caltaro.anote;

import android.app.Application;

/**
 * The app's Application: one object, reached by the other classes as App_Application.appContext.
 */
public class App_Application extends Application {
    public static App_Application appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
