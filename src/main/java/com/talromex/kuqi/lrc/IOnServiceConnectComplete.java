/*
 * Callback that hands a listener the bound MyMediaService once connecting completes.
 */
package com.talromex.kuqi.lrc;

import com.talromex.kuqi.aidl.MyMediaService;

/**
 * Told when the media service is bound.
 */
public interface IOnServiceConnectComplete {
	void onServiceConnectComplete(MyMediaService service);
}
