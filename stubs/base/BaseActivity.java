package base;

import android.app.Activity;
import android.os.Bundle;

import channel.BinaryMessenger;

/**
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: an Activity
 * whose engine messenger carries the method channels that the app registers in
 * configureFlutterEngine. The Dart side's calls reach it through {@link BinaryMessenger#send}.
 */
public class BaseActivity extends Activity {

    public final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(BinaryMessenger messenger) {
    }
}
