/*
 * Declares the playback operations the media service offers: loading the song list, playing by
 * position, id or path, pausing, seeking, play mode, the current song and notification control.
 * Stub is the base class the service extends. Stub registers itself under DESCRIPTOR, and
 * asInterface later finds that same object through queryLocalInterface. Callers therefore hold the
 * service object directly, and every call is an ordinary method call within the process.
 */
package com.talromex.kuqi.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talromex.kuqi.controller.model.LocalSong;

import java.util.List;

/**
 * The media service's interface, written as the aidl tool would for a service bound in the app's
 * own process.
 */
public interface MyMediaService extends IInterface {

	void refreshMusicList(List<LocalSong> musicList) throws RemoteException;

	void getMusicList(List<LocalSong> musicList) throws RemoteException;

	boolean play(int position) throws RemoteException;

	boolean playById(String id) throws RemoteException;

	boolean playByPath(String path) throws RemoteException;

	boolean endListen() throws RemoteException;

	boolean rePlay() throws RemoteException;

	boolean prepareTo(int position) throws RemoteException;

	boolean pause() throws RemoteException;

	boolean justPause() throws RemoteException;

	boolean prev() throws RemoteException;

	boolean next() throws RemoteException;

	boolean seekTo(int progress) throws RemoteException;

	int position() throws RemoteException;

	int duration() throws RemoteException;

	void clearSongList() throws RemoteException;

	int getPlayState() throws RemoteException;

	void setPlayMode(int mode) throws RemoteException;

	int getPlayMode() throws RemoteException;

	void initialise() throws RemoteException;

	String getCurMusicId() throws RemoteException;

	LocalSong getCurMusic() throws RemoteException;

	void setCurMusic(String id) throws RemoteException;

	void setCurMusicData(String data) throws RemoteException;

	void sendPlayStateBrocast() throws RemoteException;

	void exit() throws RemoteException;

	void updateNotification(Bitmap art, String name, String artist) throws RemoteException;

	void cancelNotification() throws RemoteException;

	void activeUpdate() throws RemoteException;

	abstract class Stub extends Binder implements MyMediaService {
		/**
		 * attachInterface stores this key and queryLocalInterface matches against it. Both must
		 * use the same string, or asInterface returns null.
		 */
		private static final String DESCRIPTOR = "com.talromex.kuqi.aidl.MyMediaService";

		public Stub() {
			// Registering the stub as its own local interface is what lets asInterface return it
			// unchanged.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service itself when bound in this process, else null: it is never bound from
		 * another one.
		 */
		public static MyMediaService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check also yields null when some other interface is registered under
			// this descriptor.
			return local instanceof MyMediaService ? (MyMediaService) local : null;
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder, so asBinder hands back the same object that asInterface
			// unwraps.
			return this;
		}
	}
}
