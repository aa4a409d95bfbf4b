package app.bridge;

import app.core.AppContext;
import app.status.ServiceStatus;
import app.xray.RuntimeBackend;

import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import x3.Z_2;
import x3.f0_2;

// Handles the calls that Flutter sends on the "com.syteto.vpn/method" channel.
public final class MethodHandler implements FlutterPlugin, MethodChannel.MethodCallHandler {
  public final androidx.lifecycle.q_2 scope;
  public MethodChannel channel;

  public MethodHandler(androidx.lifecycle.q_2 scope) {
    this.scope = scope;
  }

  /**
   * Creates the three directories before handing them to the backend. The handler argument is not
   * read.
   */
  public static final void initDirs(MethodHandler handler) {
    Application application = Application.instance;
    File baseDir = AppContext.get().getFilesDir();
    baseDir.mkdirs();

    // getExternalFilesDir returns null when shared storage is unavailable, and then the working
    // dir is the same as the base dir.
    File f = AppContext.get().getExternalFilesDir(null);
    if (f == null) {
      f = baseDir;
    }
    File workingDir = f;
    workingDir.mkdirs();

    File tempDir = AppContext.get().getCacheDir();
    tempDir.mkdirs();
    RuntimeBackend activeBackend = RuntimeBackend.currentBackend();
    activeBackend.setDirs(baseDir, workingDir, tempDir);
  }

  /**
   * Every branch either answers result itself or passes it to a job that answers it. Unknown names
   * get notImplemented.
   */
  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    String method = (String) call.method;
    e3.i_2 noContext = null;
    // Setup is not started in scope. It gets its own coroutine on the empty context, with the
    // default dispatcher added below.
    if (Intrinsics.areEqual(method, MethodName.Setup.wireName())) {
      NativeBackendSetupJob block = new NativeBackendSetupJob(result, this, null);
      e3.i_2 emptyContext = e3.i_2.Q;
      // 3 & 1 is nonzero, so context is always the empty one.
      e3.i_2 context = (3 & 1) != 0 ? emptyContext : noContext;
      x3.u_2 start = x3.u_2.DEFAULT;
      e3.h_2 combined = x3.v_2.d(emptyContext, context, true);
      E3.f_2 defaultDispatcher = x3.C_2.a;
      // Fall back to the default dispatcher when the context has no interceptor
      if (combined != defaultDispatcher && combined.k(e3.d_2.Q) == null) {
        combined = combined.f(defaultDispatcher);
      }
      start.getClass();
      x3.a_2 coroutine;
      // start is DEFAULT here, so the non-lazy coroutine is always built.
      if (start == x3.u_2.LAZY) {
        coroutine = new Z_2(combined, block);
      } else {
        coroutine = new f0_2(combined, true);
      }
      coroutine.W(start, coroutine, block);
      return;
    }

    boolean isParseConfig = Intrinsics.areEqual(method, MethodName.ParseConfig.wireName());
    androidx.lifecycle.q_2 scope = this.scope;
    // Name pairs share a handler: ParseConfig and ValidateConfig, changeHiddifyOptions and
    // ChangeOptions, GenerateConfig and BuildConfig.
    if (!isParseConfig && !Intrinsics.areEqual(method, MethodName.ValidateConfig.wireName())) {
      if (!Intrinsics.areEqual(method, MethodName.changeHiddifyOptions.wireName())
          && !Intrinsics.areEqual(method, MethodName.ChangeOptions.wireName())) {
        if (!Intrinsics.areEqual(method, MethodName.GenerateConfig.wireName())
            && !Intrinsics.areEqual(method, MethodName.BuildConfig.wireName())) {
          if (Intrinsics.areEqual(method, MethodName.Start.wireName())) {
            x3.v_2.i(scope, null, new VpnStartupParser(call, result, null, this), 3);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.Stop.wireName())) {
            x3.v_2.i(scope, null, new StopVpnCall(result, null), 3);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.Restart.wireName())) {
            E3.f_2 defaultDispatcher = x3.C_2.a;
            // Calls that pass E3.e_2.S with 2 run on that context. Calls that pass null with 3
            // keep scope's own context.
            x3.v_2.i(scope, E3.e_2.S, new ActiveConfigCall(call, result, null, this), 2);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.SelectOutbound.wireName())) {
            x3.v_2.i(scope, null, new SelectOutboundCall(call, result, null), 3);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.UrlTest.wireName())) {
            x3.v_2.i(scope, null, new UrlTestCall(call, result, null), 3);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.ProfileDelayTest.wireName())) {
            E3.f_2 defaultDispatcher = x3.C_2.a;
            x3.v_2.i(scope, E3.e_2.S, new DelayTestHandler(call, result, null, this), 2);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.ClearLogs.wireName())) {
            x3.v_2.i(scope, null, new ResetGroupsJob(result, null), 3);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.GenerateWarpConfig.wireName())) {
            E3.f_2 defaultDispatcher = x3.C_2.a;
            x3.v_2.i(scope, E3.e_2.S, new GenerateWarpConfigJob(result, null), 2);
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.GetStatus.wireName())) {
            // Answered synchronously. A state with no value is reported as Stopped, and the reply
            // is the constant's name.
            ServiceStatus status = (ServiceStatus) XrayVpnService.serviceState.d();
            if (status == null) {
              status = ServiceStatus.Stopped;
            }
            Log.d("A/MethodHandler", "get_status: " + status);
            result.success(status.name());
            return;
          }
          if (Intrinsics.areEqual(method, MethodName.FetchSubscription.wireName())) {
            E3.f_2 defaultDispatcher = x3.C_2.a;
            x3.v_2.i(scope, E3.e_2.S, new FetchSubscriptionHandler(call, result, null), 2);
            return;
          }
          result.notImplemented();
          return;
        }
        x3.v_2.i(scope, null, new GenerateConfigHandler(call, result, null, this), 3);
        return;
      }
      x3.v_2.i(scope, null, new ChangeOptionsHandler(call, result, null), 3);
      return;
    }
    E3.f_2 defaultDispatcher = x3.C_2.a;
    x3.v_2.i(scope, E3.e_2.S, new ValidateConfigHandler(call, result, null, this), 2);
  }

  /**
   * The channel name has to match the one the Flutter side opens, or no calls arrive.
   */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
    this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.syteto.vpn/method");
    this.channel.setMethodCallHandler(this);
  }

  /**
   * channel is null if the engine was never attached. Clearing the handler stops calls after
   * detach.
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    MethodChannel channel = this.channel;
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
  }
}
