// Stand-in for the Supersonic ad SDK's events module (an ad SDK that can't be had here): told
// whether a batch of events reached the server.
package com.supersonic.eventsmodule;

public interface IEventsSenderResultListener {
    void onEventsSenderResult(boolean success);
}
