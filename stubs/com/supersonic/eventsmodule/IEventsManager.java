// Stand-in for the Supersonic ad SDK's events module (an ad SDK that can't be had here): what an
// events manager offers its SDK.
package com.supersonic.eventsmodule;

import android.content.Context;

public interface IEventsManager {
    void setIsEventsEnabled(boolean isEnabled);

    void setMaxNumberOfEvents(int maxNumberOfEvents);

    void setBackupThreshold(int backupThreshold);

    void setEventsUrl(String eventsUrl, Context context);

    void log(EventData eventData);
}
