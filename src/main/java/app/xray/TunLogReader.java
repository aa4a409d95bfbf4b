/*
 * Copies the tun2socks process's standard output, line by line, into the Android debug log. It
 * reads until the stream ends or reading fails, then closes the reader. The helper's shared
 * running flag gates only the logging: output is still drained after the flag goes false. It runs
 * as a coroutine body: invoke builds a copy through create and runs invokeSuspend once, which
 * blocks the thread on reads.
 */
package app.xray;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.core.ShareTunHelper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.io.CloseableKt;
import kotlin.ResultKt;

public final class TunLogReader extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Process process;
   public final ShareTunHelper helper;

   public TunLogReader(ShareTunHelper helper, Continuation continuation, Process process) {
      super(2, continuation);
      this.process = process;
      this.helper = helper;
   }

   @Override
   public final Continuation create(Object scope, Continuation continuation) {
      return new TunLogReader(this.helper, continuation, this.process);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope)scope;
      TunLogReader reader = (TunLogReader)this.create(coroutineScope, (Continuation)continuation);
      Unit unit = Unit.INSTANCE;
      reader.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      AtomicBoolean running = (AtomicBoolean)this.helper.state;
      ResultKt.throwOnFailure(result);

      try {
         InputStream inputStream = this.process.getInputStream();
         Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
         // Decodes the output as UTF-8 and buffers 8192 characters.
         InputStreamReader streamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
         Closeable reader = new BufferedReader(streamReader, 8192);

         try {
            // Lines keep being read while the tunnel is stopped, they are only not logged.
            for(Iterator lines = TextStreamsKt.lineSequence((BufferedReader) reader).iterator(); lines.hasNext();) {
               String line = (String)lines.next();
               if (!running.get()) {
                  continue;
               }

               Log.d("A/Tun2Socks", line);
            }
         } catch (Throwable t) {
            // Closes the reader while keeping the original throwable, then rethrows it into the
            // outer catches below.
            CloseableKt.closeFinally(reader, t);
            throw t;
         }

         reader.close();
      } catch (InterruptedIOException e) {
      } catch (Throwable e) {
         // Any other failure is logged only while the flag is still set. After the tunnel has
         // stopped, the error is dropped.
         if (running.get()) {
            Log.w("A/Tun2Socks", "tun2socks log reader stopped", e);
         }
      }

      return Unit.INSTANCE;
   }
}
