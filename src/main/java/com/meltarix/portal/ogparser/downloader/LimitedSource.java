/*
 * An okio Source decorator that passes reads through to another source while keeping a running
 * total of bytes read. It throws IOException once that total exceeds a fixed limit; timeout and
 * close go straight to the wrapped source.
 */
package com.meltarix.portal.ogparser.downloader;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

import java.io.IOException;

public final class LimitedSource implements Source {

   /**
    * Total over the whole life of this instance; it is never reset.
    */
   private long bytesRead;
   private final long limit;
   private final Source source;

   public LimitedSource(Source source, long limit) {
      super();
      this.source = source;
      this.limit = limit;
   }

   public Timeout timeout() {
      return this.source.timeout();
   }

   public void close() throws IOException {
      this.source.close();
   }

   public long read(Buffer sink, long byteCount) throws IOException {
      // A negative count is rejected, and a count of zero returns 0 without touching the wrapped
      // source, as the okio Source contract expects.
      if(byteCount < (long)0) {
         throw new IllegalArgumentException("byte count < 0: " + byteCount);
      } else if(byteCount == (long)0) {
         return 0L;
      } else {
         long bytesRead = this.source.read(sink, byteCount);
         this.bytesRead += bytesRead;
         // The running total is checked after each read, so the failing read is still consumed.
         if(this.bytesRead > this.limit) {
            throw new IOException("Socket limit " + this.limit + " is reached");
         } else {
            return bytesRead;
         }
      }
   }
}
