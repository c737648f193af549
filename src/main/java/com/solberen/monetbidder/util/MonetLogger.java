/*
 * Writes tagged messages to the Android log, filtered by a minimum level. Each instance builds its
 * tag from the name given to its constructor. The level threshold is static, so setMinLevel
 * affects every instance. info, warn, error and debug fix the level themselves. logConsoleMessage
 * derives one from a WebView console message and its first text part. All of them go through
 * println, which joins the parts and drops anything below the threshold.
 */
package com.solberen.monetbidder.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;

public class MonetLogger
{
   /**
    * Compared against android.util.Log priorities, where DEBUG < INFO < WARN < ERROR; the default
    * lets debug and higher through.
    */
   static private int minLevel = Log.DEBUG;

   private final String tag;

   public MonetLogger(String appMonetTag)
   {
      tag = "AppMonet/" + appMonetTag;
   }

   /**
    * Checks run in a fixed order, so the first match wins: a WARNING console level with script
    * text "error" maps to ERROR, because the error test comes before the warn test. Unmatched
    * levels such as TIP fall back to INFO.
    */
   private int mapLevel(ConsoleMessage.MessageLevel level, String scriptLevel)
   {
      if ( level == ConsoleMessage.MessageLevel.DEBUG || scriptLevel.contains( "debug" ) ) {
         return Log.DEBUG;

      } else if ( level == ConsoleMessage.MessageLevel.LOG || scriptLevel.contains( "info" ) ) {
         return Log.INFO;

      } else if ( level == ConsoleMessage.MessageLevel.ERROR || scriptLevel.contains( "error" ) ) {
         return Log.ERROR;

      } else if ( level == ConsoleMessage.MessageLevel.WARNING || scriptLevel.contains( "warn" ) ) {
         return Log.WARN;
      }

      return Log.INFO;
   }

   /**
    * Any threshold outside the four handled levels, such as VERBOSE or ASSERT, reports "log".
    */
   public static String getLevelName()
   {
      String levelName;

      switch ( minLevel ) {
         case Log.DEBUG:
            levelName = "debug";
            break;

         case Log.INFO:
            levelName = "info";
            break;

         case Log.ERROR:
            levelName = "error";
            break;

         case Log.WARN:
            levelName = "warn";
            break;

         default:
            levelName = "log";
            break;
      }

      return levelName;
   }

   public static void setMinLevel(int level)
   {
      minLevel = level;
   }

   /**
    * Empty or null input logs nothing, and any exception during joining or logging is swallowed,
    * so logging never throws to the caller.
    */
   private void println(int level, String[] messages)
   {
      try {
         if ( messages == null || messages.length < 1 ) {
            return;
         }
         // Parts are joined with single spaces: "a", "b" becomes "a b".
         String message = TextUtils.join( " ", messages );
         if ( level >= minLevel ) {
            Log.println( level, tag, message );
         }
      } catch ( Exception ex ) {
         // do nothing
      }

   }

   public void logConsoleMessage(ConsoleMessage consoleMessage, String... messages)
   {
      if ( consoleMessage == null || messages == null || messages.length < 1 ) {
         return;
      }

      // The first message part doubles as the script's level name and is also printed as part of
      // the message.
      int level = mapLevel( consoleMessage.messageLevel(), messages[ 0 ] );
      println( level, messages );
   }

   public void info(String... messages)
   {
      println( Log.INFO, messages );
   }

   public void error(String... messages)
   {
      println( Log.ERROR, messages );
   }

   public void warn(String... messages)
   {
      println( Log.WARN, messages );
   }

   public void debug(String... messages)
   {
      println( Log.DEBUG, messages );
   }
}
