/*
 * Static hub fed by the host activity's lifecycle methods. onCreate and onStart make the given
 * activity current, and onStop clears it only if it is the current one. Each change is pushed to
 * the registered ActivityListeners, and onActivityResult fans out to the ActivityResultListeners.
 * When VKontakte is enabled, the same calls are also forwarded to VKUIHelper.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Синхронизация жизненного цикла вспомогательно приложения с активити.
 * Позволяет зарегистрировать методы обработки изменения жизненного цикла,
 * которые требуют времени жизни активити, а также получить активити,
 * которая в текущий момент активна.
 */
public class MCSLifecycle {
  /**
   * Null between the current activity's onStop and the next onCreate or onStart.
   */
  private static Activity mCurrentActivity;
  /**
   * Unlike mResultListeners, this list accepts the same listener twice.
   */
  private static final List<ActivityListener> mListeners = new ArrayList<ActivityListener>();
  private static final List<ActivityResultListener> mResultListeners = new ArrayList<ActivityResultListener>();

  static Activity currentActivity() {
    return mCurrentActivity;
  }

  /**
   * Listeners receive whatever is current, which may be null after onStop.
   */
  private static void notifyActivityChanged() {
    synchronized (mListeners) {
      for (ActivityListener listener : mListeners) {
        listener.onActivityChanged(mCurrentActivity);
      }
    }
  }

  /**
   * Получение результата выполнения активити.
   *
   * @param activity    represents activity called intent.
   * @param requestCode request code.
   * @param resultCode  response code.
   * @param data        data.
   */
  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    MCSLog.v(String.format("MCSLifecycle.onActivityResult(%s, %d, %d, %s)", activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
    synchronized (mResultListeners) {
    // Iterating over a copy lets a listener unregister itself, or register others, from inside its
    // callback without disturbing the loop.
    List<ActivityResultListener> listeners = new ArrayList<ActivityResultListener>(mResultListeners);
    for (ActivityResultListener listener : listeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
  }

  /**
   * Создание активити.
   *
   * @param activity activity instance.
   */
  public static void onCreate(Activity activity) {
    MCSLog.v(String.format("MCSLifecycle.onCreate(%s)", activity.getComponentName().flattenToShortString()));
    // Because of the equals check, repeated calls for the same activity notify listeners only
    // once.
    if (!activity.equals(mCurrentActivity)) {
      mCurrentActivity = activity;
      notifyActivityChanged();
    }
    if (MCSVKontakte.isEnabled()) {
      VKUIHelper.onCreate(activity);
    }
  }

  /**
   * Запуск активити.
   *
   * @param activity activity instance.
   */
  public static void onStart(Activity activity) {
    MCSLog.v(String.format("MCSLifecycle.onStart(%s)", activity.getComponentName().flattenToShortString()));
    if (!activity.equals(mCurrentActivity)) {
      mCurrentActivity = activity;
      notifyActivityChanged();
    }
    if (MCSVKontakte.isEnabled()) {
      // onStart is forwarded to VKUIHelper.onResume.
      VKUIHelper.onResume(activity);
    }
  }

  /**
   * Завершение активити.
   *
   * @param activity activity instance.
   */
  public static void onStop(Activity activity) {
    MCSLog.v(String.format("MCSLifecycle.onStop(%s)", activity.getComponentName().flattenToShortString()));
    // Stopping an activity that is not current sends no notification. For example, when A opens B,
    // B's onStart makes B current; A's later onStop does not match, so B stays current.
    if (activity.equals(mCurrentActivity)) {
      mCurrentActivity = null;
      notifyActivityChanged();
    }
    // VKUIHelper.onDestroy runs only for an activity that is finishing, not for one merely going
    // to the background.
    if (MCSVKontakte.isEnabled() && activity.isFinishing()) {
      VKUIHelper.onDestroy(activity);
    }
  }

  static void registerListener(ActivityListener listener) {
    synchronized (mListeners) {
      mListeners.add(listener);
    }
  }

  static void registerResultListener(ActivityResultListener listener) {
    synchronized (mResultListeners) {
      if (!mResultListeners.contains(listener)) { //prevent duplicate listeners
        mResultListeners.add(listener);
      }
    }
  }

  /**
   * remove takes out only the first match, so a listener registered twice keeps receiving calls
   * once.
   */
  static void unregisterListener(ActivityListener listener) {
    synchronized (mListeners) {
      mListeners.remove(listener);
    }
  }

  static void unregisterResultListener(ActivityResultListener listener) {
    synchronized (mResultListeners) {
      mResultListeners.remove(listener);
    }
  }

  interface ActivityListener {
    void onActivityChanged(Activity activity);
  }

  interface ActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
  }
}
