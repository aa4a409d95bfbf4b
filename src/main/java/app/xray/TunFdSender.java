package app.xray;

import app.core.ErrorLogger;
import app.core.ResourceCloser;
import app.core.ShareTunHelper;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TunFdSender extends g3.h_2 implements n3.p_2 {
   public final File socketFile;
   public final java.io.FileDescriptor tunFd;
   public final ShareTunHelper helper;

   public TunFdSender(ShareTunHelper helper, File socketFile, java.io.FileDescriptor tunFd, e3.c_2 continuation) {
      super(2, continuation);
      this.helper = helper;
      this.socketFile = socketFile;
      this.tunFd = tunFd;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object scope) {
      return new TunFdSender(this.helper, this.socketFile, this.tunFd, continuation);
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2)scope;
      return ((TunFdSender)this.i((e3.c_2)continuation, coroutineScope)).k(a3.h_2.a);
   }

   @Override
   public final Object k(Object result) {
      File socketFile = this.socketFile;
      ErrorLogger.throwOnFailure(result);
      int attempt = 0;

      while(true) {
         boolean running = ((AtomicBoolean)this.helper.state).get();
         a3.h_2 unit = a3.h_2.a;
         if (!running) {
            return unit;
         }

         try {
            // Exponential backoff, capped at 50 ms << 5.
            int shift = attempt;
            if (attempt > 5) {
               shift = 5;
            }

            Thread.sleep(50L << shift);
            LocalSocket socket = new LocalSocket();

            try {
               socket.connect(new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
               socket.setFileDescriptorsForSend(new java.io.FileDescriptor[]{this.tunFd});
               socket.getOutputStream().write(42);
            } catch (Throwable t) {
               ResourceCloser.closeFinally(socket, t);
               throw t;
            }

            socket.close();
            Log.d("A/Tun2Socks", "Sent TUN fd to tun2socks via " + socketFile.getAbsolutePath());
            return unit;
         } catch (Exception e) {
            if (attempt >= 5) {
               Log.e("A/Tun2Socks", "Failed to send TUN fd", e);
            } else {
               ++attempt;
               continue;
            }

            return unit;
         }
      }
   }
}
