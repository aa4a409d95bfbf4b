/*
 * Routes each method-channel call from Flutter to its handler by comparing call.method with the
 * wire name of each MethodName constant. Most handlers are launched as coroutines in the lifecycle
 * scope given to the constructor, and some of those run on the IO dispatcher. Setup is launched in
 * GlobalScope instead, GetStatus is answered on the spot, and unmatched names get notImplemented.
 * For launched handlers the Result is handed on, so the reply is sent from the handler and not
 * from onMethodCall. onAttachedToEngine must run first, because it creates the channel and
 * registers this object.
 */
package app.bridge;

import app.xray.RuntimeBackend;
import app.xray.XrayCore;

import android.util.Log;

import androidx.lifecycle.LifecycleCoroutineScope;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import model.ServiceStatus;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

// Handles the calls that Flutter sends on the "com.syteto.vpn/method" channel.
public final class MethodHandler implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Most calls are launched here, so cancelling this lifecycle scope cancels the handlers still
   * running in it. The Setup job is not affected, because it uses GlobalScope.
   */
  public final LifecycleCoroutineScope scope;
  /**
   * Stays null until onAttachedToEngine runs, which is why onDetachedFromEngine checks it before
   * use.
   */
  public MethodChannel channel;

  public MethodHandler(LifecycleCoroutineScope scope) {
    this.scope = scope;
  }

  /**
   * Creates the three directories before handing them to the backend.
   */
  public final void initDirs() {
    // Application.instance is a static field and must already be set before initDirs is called.
    Application application = Application.instance;
    File baseDir = application.getFilesDir();
    // mkdirs does nothing when the directory already exists, so calling initDirs a second time
    // repeats these steps harmlessly.
    baseDir.mkdirs();

    // getExternalFilesDir(null) returns null when shared storage is unavailable. In that case the
    // working directory falls back to baseDir, and both arguments point to the same folder.
    File workingDir = application.getExternalFilesDir(null);
    if (workingDir == null) {
      workingDir = baseDir;
    }
    workingDir.mkdirs();

    File tempDir = application.getCacheDir();
    tempDir.mkdirs();
    // The backend is looked up on each call, so extraction uses whichever backend is current at
    // that moment.
    XrayCore activeBackend = RuntimeBackend.currentBackend();
    activeBackend.extractAssets(baseDir, workingDir, tempDir);
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    // Names are matched by exact string equality through Intrinsics.areEqual, which also accepts a
    // null method.
    String method = call.method;
    // Setup is not started in scope. It gets its own coroutine on the default dispatcher.
    if (Intrinsics.areEqual(method, MethodName.Setup.wireName())) {
      NativeBackendSetupJob block = new NativeBackendSetupJob(result, this, null);
      // Runs on the shared Default dispatcher, so setup work does not occupy the caller's thread.
      BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getDefault(), CoroutineStart.DEFAULT, block);
      return;
    }

    // The nested tests send groups of names to the launches at the bottom. ParseConfig and
    // ValidateConfig skip every inner block and reach the last launch. The two options names reach
    // the one above it, and GenerateConfig or BuildConfig the one above that. For example,
    // ValidateConfig makes isParseConfig false and the second test false, so control jumps
    // straight to handleValidateConfig on IO.
    boolean isParseConfig = Intrinsics.areEqual(method, MethodName.ParseConfig.wireName());
    LifecycleCoroutineScope scope = this.scope;
    if (!isParseConfig && !Intrinsics.areEqual(method, MethodName.ValidateConfig.wireName())) {
      if (!Intrinsics.areEqual(method, MethodName.changeHiddifyOptions.wireName())
          && !Intrinsics.areEqual(method, MethodName.ChangeOptions.wireName())) {
        if (!Intrinsics.areEqual(method, MethodName.GenerateConfig.wireName())
            && !Intrinsics.areEqual(method, MethodName.BuildConfig.wireName())) {
          if (Intrinsics.areEqual(method, MethodName.Start.wireName())) {
            // Runs in the scope's own context and hands the call, this handler and the result to
            // handleStartService.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> { StartServiceHandlerKt.handleStartService(call, this, result); return Unit.INSTANCE; });
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.Stop.wireName())) {
            // Only the result is passed to this job, so any arguments in the call are not read.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StopVpnServiceJob(result, null));
            return;
          }
          // ActiveConfigCall receives the call, result and handler, and its run takes the
          // coroutine continuation c.
          if (Intrinsics.areEqual(method, MethodName.Restart.wireName())) {
            // Calls that pass Dispatchers.getIO() run on that context. Calls that pass the empty
            // context keep scope's own context.
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> new ActiveConfigCall(call, result, this).run(c));
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.SelectOutbound.wireName())) {
            // Unlike Restart, this handler is not given a reference to this MethodHandler.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new SelectOutboundCall(call, result).run(c));
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.UrlTest.wireName())) {
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new UrlTestCall(call, result).run(c));
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.ProfileDelayTest.wireName())) {
            // The delay test runs on the IO dispatcher and receives the result, the call and the
            // handler, in that order.
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> { DelayTestHandlerKt.handleDelayTest(result, call, this); return Unit.INSTANCE; });
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.ClearLogs.wireName())) {
            // The job gets only the result and runs in the scope's own context.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ResetGroupsJob(result, null));
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.GenerateWarpConfig.wireName())) {
            // Only the result reaches the job, so call arguments are ignored. The work runs on IO.
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new GenerateWarpConfigJob(result, null));
            return;
          }
          // Answered synchronously on the calling thread. Before any status has been set, getValue
          // returns null and the reply is "Stopped". The reply is the enum constant's name().
          if (Intrinsics.areEqual(method, MethodName.GetStatus.wireName())) {
            ServiceStatus status = XrayVpnService.serviceState.getValue();
            if (status == null) {
              status = ServiceStatus.Stopped;
            }
            Log.d("A/MethodHandler", "get_status: " + status);
            result.success(status.name());
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.FetchSubscription.wireName())) {
            BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> { FetchSubscriptionHandlerKt.handleFetchSubscription(call, result); return Unit.INSTANCE; });
            return;
          }
          // Any name not matched above ends here, and Flutter receives a not-implemented reply.
          result.notImplemented();
          return;
        }
        // Both GenerateConfig and BuildConfig start the same handler in the scope's own context.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> { GenerateConfigHandlerKt.handleGenerateConfig(call, result, this); return Unit.INSTANCE; });
        return;
      }
      // Both options names share this handler, which gets the call and the result but not this
      // MethodHandler.
      BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> { ChangeOptionsHandlerKt.handleChangeOptions(call, result); return Unit.INSTANCE; });
      return;
    }
    // ParseConfig and ValidateConfig both run here on IO. The handler also receives the coroutine
    // scope s.
    BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> { ValidateConfigHandlerKt.handleValidateConfig(s, call, this, result); return Unit.INSTANCE; });
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
    // The Dart side must open a channel with exactly this name on the same messenger, or its calls
    // never arrive here.
    this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.syteto.vpn/method");
    this.channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    MethodChannel channel = this.channel;
    if (channel != null) {
      // Clearing the handler stops further calls from reaching this instance. The channel field
      // itself is kept.
      channel.setMethodCallHandler(null);
    }
  }
}
