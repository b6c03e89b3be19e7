// Stand-in for the 360 game-center SDK's result callback (not available): receives the JSON answer of a 360 UI.
package com.qihoo.gamecenter.sdk.protocols;

public interface IDispatcherCallback {

    void onFinished(String data);
}
