// Stand-in for the Flutter host activity: it makes the engine and hands it to configureFlutterEngine.
package base;

import android.app.Activity;
import android.os.Bundle;

import app.sms.PtoMUtils;
import io.flutter.embedding.engine.FlutterEngine;

public class BaseActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
        PtoMUtils.registerGeneratedPlugins(engine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
