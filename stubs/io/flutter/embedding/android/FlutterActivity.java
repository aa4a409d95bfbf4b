// Stand-in for the Flutter embedding's FlutterActivity: an Activity and a LifecycleOwner that makes
// the engine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The base configureFlutterEngine does nothing, unlike Flutter's, which registers the generated
 * plugins; onCreate makes the engine after ON_CREATE, and onDestroy destroys it before ON_DESTROY.
 */
public class FlutterActivity extends Activity implements LifecycleOwner {
  private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
  private FlutterEngine engine;

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  public FlutterEngine getFlutterEngine() {
    return engine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    engine = new FlutterEngine(this);
    configureFlutterEngine(engine);
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override
  protected void onPause() {
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    engine.destroy();
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    super.onDestroy();
  }
}
