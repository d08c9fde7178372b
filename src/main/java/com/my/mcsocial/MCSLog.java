/*
 * Wraps android.util.Log under two fixed tags. error always logs, while i, v, w and function log
 * only when MCSConfig.instance().debug() is true. The varargs overloads run String.format before
 * the debug check, so the formatting is done even when nothing is logged.
 */
package com.my.mcsocial;

import android.util.Log;

/**
 *
 * Вспомогательный класс, выполняющий вывод отладочной информации.
 */
class MCSLog {
  static String LOG_TAG = "MCSocial.log";
  static String LOG_TAG_FUNCTION = "MCSocial.function";

  public static void error(String msg) {
    Log.e(LOG_TAG, msg);
  }

  public static void error(String msg, Throwable th) {
    Log.e(LOG_TAG, msg, th);
  }

  public static void function() {
    if (MCSConfig.instance().debug()) {
      // names[0] is function itself and names[1] is its caller, which is logged as
      // Class.method:line.
      StackTraceElement names[] = new Throwable().fillInStackTrace().getStackTrace();
      String traceElementName = names[1].getClassName() + '.' + names[1].getMethodName() + ':' + names[1].getLineNumber();
      Log.d(LOG_TAG_FUNCTION, traceElementName);
    }
  }

  public static void i(String msg) {
    if (MCSConfig.instance().debug()) {
      Log.i(LOG_TAG, msg);
    }
  }

  public static void i(String msg, Object... objects) {
    i(String.format(msg, objects));
  }

  public static void v(String msg) {
    if (MCSConfig.instance().debug()) {
      Log.v(LOG_TAG, msg);
    }
  }

  public static void v(String msg, Object... objects) {
    v(String.format(msg, objects));
  }

  public static void w(String msg) {
    if (MCSConfig.instance().debug()) {
      Log.w(LOG_TAG, msg);
    }
  }
}
