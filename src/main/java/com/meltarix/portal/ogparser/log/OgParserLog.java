/*
 * A static, switchable logger: messages reach the java.util.logging logger named OGParser at INFO
 * level, and only after setEnabled(true) has been called.
 */
package com.meltarix.portal.ogparser.log;

import java.util.logging.Logger;

public final class OgParserLog {

   public static final OgParserLog instance = new OgParserLog();
   private static boolean enabled = false;
   private static final Logger logger;

   static {
      logger = Logger.getLogger("OGParser");
   }

   private OgParserLog() {
   }

   public static void setEnabled(boolean enabled) {
      com.meltarix.portal.ogparser.log.OgParserLog.enabled = enabled;
   }

   /**
    * Puts the tag and a space before the message, so log("done", "Parser") writes "Parser done";
    * when logging is disabled the string is never built.
    */
   public static void log(String msg, String additionalTag) {
      if(enabled) {
         logger.info(additionalTag + " " + msg);
      }

   }
}
