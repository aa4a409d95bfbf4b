/*
 * Passes the TUN file descriptor to tun2socks over a filesystem Unix-domain socket. It retries
 * with doubling delays until one send succeeds, six attempts fail, or the helper's shared running
 * flag is false. Each attempt connects, attaches the descriptor, writes one byte to carry it and
 * closes the socket. It runs as a coroutine body: invoke builds a copy through create and then
 * runs invokeSuspend once, which blocks the thread in Thread.sleep instead of suspending.
 */
package app.xray;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.core.ShareTunHelper;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.io.CloseableKt;
import kotlin.ResultKt;

public final class TunFdSender extends SuspendLambda implements Function2<Object, Object, Object> {
   public final File socketFile;
   public final java.io.FileDescriptor tunFd;
   public final ShareTunHelper helper;

   public TunFdSender(ShareTunHelper helper, File socketFile, java.io.FileDescriptor tunFd, Continuation continuation) {
      super(2, continuation);
      this.helper = helper;
      this.socketFile = socketFile;
      this.tunFd = tunFd;
   }

   @Override
   public final Continuation create(Object scope, Continuation continuation) {
      return new TunFdSender(this.helper, this.socketFile, this.tunFd, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope)scope;
      return ((TunFdSender)this.create(coroutineScope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      File socketFile = this.socketFile;
      ResultKt.throwOnFailure(result);
      int attempt = 0;

      while(true) {
         // Checked before every attempt, including the first, so clearing the flag ends the
         // retries at the next loop turn.
         boolean running = ((AtomicBoolean)this.helper.state).get();
         Unit unit = Unit.INSTANCE;
         if (!running) {
            return unit;
         }

         try {
            // Exponential backoff, capped at 50 ms << 5.
            int shift = attempt;
            if (attempt > 5) {
               shift = 5;
            }

            // The sleep comes before each connect, so even the first attempt waits 50 ms. For
            // attempts 0 through 5 the waits are 50, 100, 200, 400, 800 and 1600 ms, or 3150 ms in
            // total.
            Thread.sleep(50L << shift);
            LocalSocket socket = new LocalSocket();

            try {
               socket.connect(new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
               // The descriptor set here is sent with the next write, so without the one-byte
               // write below nothing would reach the peer.
               socket.setFileDescriptorsForSend(new java.io.FileDescriptor[]{this.tunFd});
               socket.getOutputStream().write(42);
            } catch (Throwable t) {
               // Closes the socket while keeping the original throwable, then rethrows it so the
               // outer catch counts it as a failed attempt.
               CloseableKt.closeFinally(socket, t);
               throw t;
            }

            socket.close();
            Log.d("A/Tun2Socks", "Sent TUN fd to tun2socks via " + socketFile.getAbsolutePath());
            return unit;
         } catch (Exception e) {
            // Attempts are numbered 0 to 5, so the sixth consecutive failure is logged and ends
            // the loop.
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
