/*
 * Shows an action menu for one song and carries out the chosen action. Each action fires a request
 * through TaskController, and the result comes back as a local broadcast. Each request returns a
 * serial id that is kept in serialIds, and handleAction acts on a success broadcast only when its
 * id is in that set. A caller constructs the dialog with an activity (which registers the
 * receiver), sets the song and the mode, calls showDialog, forwards onActivityResult, and calls
 * release at the end. Actions that need login or payment go through login, a valid-code screen or
 * a price prompt first, and the item id doubles as the activity request code so the action can
 * resume afterwards.
 */
package com.talromex.kuqi.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.config.PriceConfig;
import com.talromex.kuqi.controller.DownloadQueue;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.response.Response;
import com.talromex.kuqi.controller.response.SongShareSongResponse;
import com.talromex.kuqi.database.DownloadedSongDao;
import com.talromex.kuqi.database.FavoriteInfoDao;
import com.talromex.kuqi.share.ShareUtils;
import com.talromex.kuqi.ui.activity.GetValidCodeActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SongMenuDialog {

    /**
     * The song every action works on. setSong must run before showDialog, which reads its name and
     * id without a null check.
     */
    private Song song;
    /**
     * File path used only by the set-mobile-ring item, which builds a File from it. It must be set
     * with the two-argument setSong, since new File(null) throws NullPointerException.
     */
    private String data;
    private Activity mActivity;
    /**
     * Serial ids of requests this instance has started and has not yet seen a result for. A
     * success broadcast whose id is missing here is ignored, which keeps results of requests from
     * other instances out of this one.
     */
    private HashSet<String> serialIds = new HashSet<String>();
    /**
     * Set by downloadSong and cleared by handleDownload. It decides which handler gets the next
     * all-lan-info success, because price refresh, favourite update and download all share that
     * one action.
     */
    private boolean isDownloading = false;
    /**
     * True while the price refresh started in showDialog is outstanding. In collection and
     * download modes, onClickSongItem and onClickRingItem answer with a processing toast until it
     * clears, so their price prompts wait for the fresh price.
     */
    private boolean isUpdatingPrice = false;
    private static FavoriteInfoDao mFavoriteDao;
    /**
     * Menu modes chosen with setCurInterface. They change which rows makeItemsBySong lists and
     * whether showDialog refreshes the prices first.
     */
    public static final int INTERFACE_TAOGE = 1;
    public static final int INTERFACE_COLLECTION = 2;
    public static final int INTERFACE_DOWNLOAD = 3;
    public static final int INTERFACE_MY_MUSIC = 4;
    private int curInterface = INTERFACE_TAOGE;
    /**
     * Item ids. They also serve as request codes for the login and valid-code activities so
     * onActivityResult can resume the same action, so they must stay distinct and non-negative.
     */
    private static final int ITEM_ID_SHARE = 0;
    private static final int ITEM_ID_SEND_SONG = 1;
    private static final int ITEM_ID_GIVE_SONG = 2;
    private static final int ITEM_ID_COLLECT = 3;
    private static final int ITEM_ID_DOWNLOAD_RING = 4;
    private static final int ITEM_ID_SET_RING = 5;
    private static final int ITEM_ID_DOWNLOAD_SONG = 6;
    private static final int ITEM_ID_LISTEN_SONG_DOWNLOAD = 7;
    private static final int ITEM_ID_SET_MOBILE_RING = 8;
    private static final int ITEM_ID_CANCEL_COLLECT = 9;

    /**
     * Hands every broadcast matching the constructor's filter to handleAction.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAction(intent);
        }

    };

    /**
     * Registers for the seven task actions at construction, so the receiver stays active from here
     * until release is called.
     */
    public SongMenuDialog(Activity activity) {
        mActivity = activity;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talromex.mway.xjmusic.ACTION_SEND_SONG");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_GIVE_SONG");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_SET_RING");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_SONG");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_SONG_SHARE_SONG");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_GET_ALL_LAN_INFO");

        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(mActivity);
        manager.registerReceiver(taskEventReceiver, filter);
    }

    /**
     * Undoes the constructor's registration. After this call, results of requests still pending no
     * longer reach the instance.
     */
    public void release() {
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(mActivity);
        manager.unregisterReceiver(taskEventReceiver);
    }

    /**
     * Leaves data untouched, so a path set for an earlier song stays in place.
     */
    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * The two-argument form also sets the file path that the set-mobile-ring item needs.
     */
    public void setSong(Song song, String data) {
        this.song = song;
        this.data = data;
    }

    /**
     * In collection and download modes it first requests the song's lan info and marks a price
     * refresh as pending, then it builds the menu. Most rows check login first, and when the user
     * is logged out they start LoginActivity with the item id so that onActivityResult can retry
     * the action.
     */
    public void showDialog() {
        if (curInterface == INTERFACE_COLLECTION
                || curInterface == INTERFACE_DOWNLOAD) {
            isUpdatingPrice = true;
            // The id is tracked so that the lan-info success can update this song's prices in
            // handleUpdateLanInfo.
            String seridId = TaskController.getInstance().getAllLanInfo(
                    mActivity, song.getsId());
            serialIds.add(seridId);
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setTitle(song.getsName());
        final ArrayList<SongActionItem> songActionItems = makeItemsBySong();
        String[] items = toItemsArray(songActionItems);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position. It indexes the same list the labels came from,
                // because toItemsArray keeps their order.
                final SongActionItem songActionItem = songActionItems
                        .get(which);
                switch (songActionItem.itemId) {

                case ITEM_ID_SHARE:
                    shareSong();
                    break;

                case ITEM_ID_CANCEL_COLLECT:
                    if (TaskController.getInstance().isLoggedIn()) {
                        // No serial id is stored for this request, so handleAction does not match
                        // its result.
                        TaskController.getInstance().deleteUserFavoriteSong(
                                mActivity, song.getsId());
                    } else {
                        loginThenAction(ITEM_ID_CANCEL_COLLECT);
                    }
                    break;

                case ITEM_ID_SET_MOBILE_RING:
                    // Uses the path passed to setSong(song, data). Only the download mode lists
                    // this row.
                    setMyRingtone(data);
                    break;

                case ITEM_ID_COLLECT:
                    markAsFavorite();
                    break;

                case ITEM_ID_SEND_SONG:
                case ITEM_ID_GIVE_SONG:
                case ITEM_ID_DOWNLOAD_SONG:
                    if (TaskController.getInstance().isLoggedIn()) {
                        onClickSongItem(songActionItem.itemId);
                    } else {
                        loginThenAction(songActionItem.itemId);
                    }
                    break;

                case ITEM_ID_LISTEN_SONG_DOWNLOAD:
                    if (TaskController.getInstance().isLoggedIn()) {
                        // Free songs, and songs already in the user's list, skip pricing and go to
                        // the local download check. The others go through the valid-code and price
                        // steps first.
                        if (song.isSongFree() || song.isInUserSongList()) {
                            downloadSong();
                        } else {
                            onClickSongItem(songActionItem.itemId);
                        }
                    } else {
                        loginThenAction(songActionItem.itemId);
                    }
                    break;

                case ITEM_ID_DOWNLOAD_RING:
                case ITEM_ID_SET_RING:
                    if (TaskController.getInstance().isLoggedIn()) {
                        onClickRingItem(songActionItem.itemId);
                    } else {
                        loginThenAction(songActionItem.itemId);
                    }
                    break;

                default:
                    break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Example: download mode gives send, give and set-mobile-ring, three rows. Collection mode
     * gives share, send, give, cancel-collect and download, five rows. Any other mode gives the
     * same five rows with collect in place of cancel-collect.
     */
    private ArrayList<SongActionItem> makeItemsBySong() {
        ArrayList<SongActionItem> songActionItems = new ArrayList<SongActionItem>();
        SongActionItem.Factory factory = new SongActionItem.Factory(mActivity);

        if (curInterface == INTERFACE_DOWNLOAD) {
            songActionItems.add(factory.produce(ITEM_ID_SEND_SONG));
            songActionItems.add(factory.produce(ITEM_ID_GIVE_SONG));
            songActionItems.add(factory.produce(ITEM_ID_SET_MOBILE_RING));
            return songActionItems;
        } else {
            songActionItems.add(factory.produce(ITEM_ID_SHARE));
            songActionItems.add(factory.produce(ITEM_ID_SEND_SONG));
            songActionItems.add(factory.produce(ITEM_ID_GIVE_SONG));
        }

        if (curInterface != INTERFACE_COLLECTION) {

            songActionItems.add(factory.produce(ITEM_ID_COLLECT));
        } else {

            songActionItems.add(factory.produce(ITEM_ID_CANCEL_COLLECT));
        }

        songActionItems.add(factory.produce(ITEM_ID_LISTEN_SONG_DOWNLOAD));

        return songActionItems;
    }

    /**
     * Copies the labels in order, so row i matches list element i. A label is null when Factory
     * has no case for an id.
     */
    private static String[] toItemsArray(ArrayList<SongActionItem> songActionItems) {
        final int size = songActionItems.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            SongActionItem item = songActionItems.get(i);
            items[i] = item.text;
        }

        return items;
    }

    /**
     * Shows the ring price and starts the request only on OK. Cancel closes the prompt without a
     * request, and touches outside it are ignored.
     */
    private void askRingPriceConfirm(final int itemId) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setTitle(R.string.tip);
        String message;
        switch (itemId) {
        case ITEM_ID_DOWNLOAD_RING:

            message = mActivity.getString(R.string.download_ring_price_comfirm,
                    song.getRingPrice());
            break;

        // Any id other than download-ring gets the generic price tip, filled with the ring price.
        default:
            message = mActivity.getString(R.string.song_price_tip,
                    song.getRingPrice());
            break;
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        handleRingItemClick(itemId);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown after a ring download succeeds. OK goes straight to the set-ring request with no
     * further price step.
     */
    private void askSetRing() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.set_ring_comfirm);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        handleRingItemClick(ITEM_ID_SET_RING);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Starts the ring request and records its serial id. Ids other than the two ring ids do
     * nothing.
     */
    private void handleRingItemClick(int itemId) {
        String serialId;
        switch (itemId) {
        case ITEM_ID_DOWNLOAD_RING:
            serialId = TaskController.getInstance().downloadRing(mActivity,
                    song.getRingId());
            serialIds.add(serialId);
            break;

        case ITEM_ID_SET_RING:
            serialId = TaskController.getInstance().setRing(mActivity,
                    song.getRingId(), 1);
            serialIds.add(serialId);
            break;
        }
    }

    /**
     * Send-song quotes the price from PriceConfig. Give and the two download ids quote the song's
     * own price, which showDialog may have just refreshed.
     */
    private void askSongPriceConfirm(final int itemId) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setTitle(R.string.tip);
        String message;
        switch (itemId) {
        case ITEM_ID_SEND_SONG:
            message = mActivity.getString(R.string.send_song_price_comfirm,
                    PriceConfig.getSendSongPrice());
            break;

        case ITEM_ID_GIVE_SONG:
            message = mActivity.getString(R.string.give_song_price_comfirm,
                    song.getSongPrice());
            break;

        case ITEM_ID_DOWNLOAD_SONG:
        case ITEM_ID_LISTEN_SONG_DOWNLOAD:
            message = mActivity.getString(R.string.download_song_price_comfirm,
                    song.getSongPrice());
            break;

        default:
            message = mActivity
                    .getString(R.string.song_price_tip, song.getSongPrice());
            break;
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        handleSongItemClick(itemId);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Send and give need a phone number first, so they open the input dialog. The download ids
     * fire the request and remember its serial id.
     */
    private void handleSongItemClick(int itemId) {
        String serialId;
        switch (itemId) {
        case ITEM_ID_SEND_SONG:
        case ITEM_ID_GIVE_SONG:
            showInputDialog(itemId);
            break;

        case ITEM_ID_DOWNLOAD_SONG:
            serialId = TaskController.getInstance().downloadSong(mActivity,
                    song.getsId());
            serialIds.add(serialId);
            break;

        case ITEM_ID_LISTEN_SONG_DOWNLOAD:
            // onActivityResult reaches this point without the free check made in showDialog, so
            // free or owned songs are routed to the local download path here.
            if (song.isSongFree() || song.isInUserSongList()) {
                downloadSong();
            } else {
                serialId = TaskController.getInstance().downloadSong(mActivity,
                        song.getsId());
                serialIds.add(serialId);
            }
            break;
        }
    }

    /**
     * Local download step. Songs already recorded for this user in DownloadedSongDao, or already
     * in the download queue, only get a toast. Otherwise it requests lan info, and the success is
     * handled by handleDownload.
     */
    private void downloadSong() {
        DownloadedSongDao dao = new DownloadedSongDao(mActivity);
        String songId = song.getsId();
        TaskController controller = TaskController.getInstance();
        String username = controller.getUsername();
        if (!dao.hasData(username, songId)) {
            if (!DownloadQueue.getQueue(mActivity).isSongInQueue(songId)) {
                toast(R.string.download_begin);
                String serialId = TaskController.getInstance().getAllLanInfo(
                        mActivity, songId);
                serialIds.add(serialId);
                // The next response for this action goes to handleDownload rather than to the
                // price and favourites handler.
                isDownloading = true;
            } else {
                toast(R.string.downloading);
            }
        } else {
            toast(R.string.no_need_to_download);
        }
    }

    /**
     * Clears isDownloading before passing the song and its lan info to listenSongDownload, so
     * later lan-info successes return to price or favourite handling. The new request's serial id
     * is tracked as well.
     */
    private void handleDownload(Intent intent) {
        GetAllLanInfoResponse response = (GetAllLanInfoResponse) intent
                .getSerializableExtra("EXTRA_RESPONSE");
        isDownloading = false;

        String serialId = TaskController.getInstance().listenSongDownload(
                mActivity, song, response);
        serialIds.add(serialId);
    }

    /**
     * The typed text is sent as the phone number exactly as entered, with no trimming or format
     * check here. For any other id, OK does nothing.
     */
    public void showInputDialog(final int itemId) {
        final View layout = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog_input_subview, null);
        final EditText numEd = (EditText) layout
                .findViewById(R.id.input_message);

        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.tip));
        builder.setView(layout);
        builder.setPositiveButton(mActivity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String tel = null;
                        String serialId;
                        TaskController controller = TaskController
                                .getInstance();
                        switch (itemId) {
                        case ITEM_ID_SEND_SONG:
                            tel = numEd.getText().toString();
                            serialId = controller.sendSong(mActivity, tel,
                                    song.getsId(), "", "");
                            serialIds.add(serialId);
                            break;

                        case ITEM_ID_GIVE_SONG:
                            tel = numEd.getText().toString();
                            serialId = controller.giveSong(mActivity, tel,
                                    song.getsId());
                            serialIds.add(serialId);
                            break;

                        default:
                            break;
                        }
                    }
                });
        builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Switches on the EXTRA_EVENT int, which reads as -1 when absent. Event 2 acts only on held
     * serial ids, dispatches by intent action, then drops the id. Event 3 drops the id and toasts
     * a message chosen by response code. Event 4 toasts one chosen by error code and leaves
     * serialIds alone. Event 5 on the lan-info action releases a pending price refresh.
     */
    private void handleAction(Intent intent) {
        int event = intent.getIntExtra("EXTRA_EVENT", -1);
        switch (event) {
        case 2:
            Response response = (Response) intent
                    .getSerializableExtra("EXTRA_RESPONSE");
            String serialId = response.getSerialId();
            if (serialIds.contains(serialId)) {
                String action = intent.getAction();
                if ("com.talromex.mway.xjmusic.ACTION_SEND_SONG".equals(action)) {
                    toast(mActivity.getString(R.string.sent_song_tip));

                } else if ("com.talromex.mway.xjmusic.ACTION_GIVE_SONG".equals(action)) {
                    toast(mActivity.getString(R.string.give_song_tip));

                } else if ("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING".equals(action)) {
                    // A ring download success shows a toast and then offers to set the ring.
                    toast(song.getsName()
                            + mActivity.getString(R.string.download_ring_tip));
                    askSetRing();

                } else if ("com.talromex.mway.xjmusic.ACTION_SET_RING".equals(action)) {
                    toast(song.getsName()
                            + mActivity.getString(R.string.set_ring_tip));

                } else if ("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_SONG".equals(action)) {
                    // A paid download success marks the music list for refresh and continues with
                    // the local download check, which goes through lan info again.
                    toast(mActivity.getString(R.string.process_succeed));
                    KuQiApp.isMyMusicListNeedupdate = true;
                    downloadSong();

                } else if ("com.talromex.mway.xjmusic.ACTION_SONG_SHARE_SONG".equals(action)) {
                    handleSongShareSongAction(intent);

                } else if ("com.talromex.mway.xjmusic.ACTION_GET_ALL_LAN_INFO"
                        .equals(action)) {
                    // isDownloading is tested first, so a pending download takes priority over the
                    // price and favourite paths.
                    if (isDownloading) {
                        handleDownload(intent);
                    } else {
                        handleUpdateLanInfo(intent);
                    }
                }
                // Runs only for matched ids, after the handler has finished.
                serialIds.remove(serialId);
            }
            break;

        case 3:
            response = (Response) intent
                    .getSerializableExtra("EXTRA_RESPONSE");
            serialId = response.getSerialId();
            // The id is dropped before the toast, so it is gone even if the lookup below throws.
            serialIds.remove(serialId);
            // Any exception from the code lookup or the toast falls back to a generic failure
            // toast, and the serial id is logged.
            try {
                int resId = TaskController.getResIdByRespCode(response
                        .getRespCode());
                toast(resId);

            } catch (Exception e) {
                toast(R.string.process_failed);
                LogUtils.w("toast failed. serialId=" + serialId, e);
            }
            break;

        case 4:
            int errorCode = intent.getIntExtra(
                    "EXTRA_ERROR_CODE", -1);
            // When the extra is missing, the error code is -1, which getIntExtra returns by
            // default.
            int resId = TaskController.getResIdByErrorCode(errorCode);
            toast(resId);
            break;

        case 5:
            String action = intent.getAction();
            // Only the lan-info action matters here. Clearing the flag keeps the menu actions from
            // staying blocked on the processing toast.
            if ("com.talromex.mway.xjmusic.ACTION_GET_ALL_LAN_INFO".equals(action)) {
                isUpdatingPrice = false;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Reads the share url from the response and opens the platform picker for the current song.
     */
    private void handleSongShareSongAction(Intent intent) {
        SongShareSongResponse response = (SongShareSongResponse) intent
                .getSerializableExtra("EXTRA_RESPONSE");
        String url = response.getUrl();
        ShareUtils.selectPlatformThenShare(mActivity, song, url);
    }

    /**
     * A null song does nothing. A logged-out user goes to login with the collect id. A song that
     * is already a favourite gets a toast instead of a second add request. The add request's
     * serial id is not tracked.
     */
    private void markAsFavorite() {
        if (song != null) {
            if (TaskController.getInstance().isLoggedIn()) {
                if (!song.isFavorite()) {
                    TaskController.getInstance().addUserFavoriteSong(mActivity,
                            song.getsId());
                } else {
                    toast(R.string.has_data);
                }
            } else {
                loginThenAction(ITEM_ID_COLLECT);
            }
        }
    }

    /**
     * The pending price refresh takes the first lan-info success that does not belong to a
     * download: it copies the song and ring prices onto the song and clears the flag. Later ones
     * update the song's stored favourite info instead.
     */
    private void handleUpdateLanInfo(Intent intent) {
        GetAllLanInfoResponse response = (GetAllLanInfoResponse) intent
                .getSerializableExtra("EXTRA_RESPONSE");
        if (isUpdatingPrice) {
            isUpdatingPrice = false;
            song.setSongPrice(response.getSongPrice());
            song.setRingPrice(response.getRingPrice());
        } else {
            // The store is static, so every instance shares it. It keeps the application context,
            // not an activity's.
            if (mFavoriteDao == null) {
                mFavoriteDao = new FavoriteInfoDao(mActivity.getApplicationContext());
            }
            mFavoriteDao.updateMusicLan(response, song.getsId());
        }
    }

    /**
     * Only requests a share url. The platform picker opens when the result is matched in
     * handleAction.
     */
    private void shareSong() {
        String serialId = TaskController.getInstance().songShareSong(mActivity,
                song.getsId());
        serialIds.add(serialId);
    }

    /**
     * Static and public, and it takes the activity as a parameter, so it needs no instance. OK
     * starts GetValidCodeActivity with itemId as the request code. Unlike the price prompts, a
     * touch outside dismisses it.
     */
    public static void askValidCode(final Activity activity, final int itemId) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.valid_code_tip);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        GetValidCodeActivity.startForResult(activity, itemId);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The result returns to the host activity with itemId as the request code, and the host must
     * forward it to onActivityResult for the action to resume.
     */
    private void loginThenAction(final int itemId) {
        Intent intent = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivityForResult(intent, itemId);
    }

    /**
     * Checks run in order. A pending price refresh in collection or download mode stops the action
     * first. For send-song, ordered users go straight to the action, and everyone else needs a
     * successful valid code and then a price confirm. Other song ids go straight through when the
     * song is free.
     */
    private void onClickSongItem(int itemId) {
        if (song != null) {
            if ((curInterface == INTERFACE_COLLECTION || curInterface == INTERFACE_DOWNLOAD)
                    && isUpdatingPrice) {
                toast(R.string.processing);
                return;
            }
            if (itemId == ITEM_ID_SEND_SONG) {
                if (!TaskController.getInstance().isOrderedUser()) {
                    if (!TaskController.getInstance().isValidCodeSucceed()) {
                        askValidCode(mActivity, itemId);
                    } else {
                        askSongPriceConfirm(itemId);
                    }
                } else {
                    handleSongItemClick(itemId);
                }
            } else {
                if (song.isSongFree()) {
                    handleSongItemClick(itemId);
                } else if (!TaskController.getInstance().isValidCodeSucceed()) {
                    askValidCode(mActivity, itemId);
                } else {
                    askSongPriceConfirm(itemId);
                }
            }
        }
    }

    /**
     * Set-ring and free rings skip the valid-code and price steps. A paid ring download needs
     * both.
     */
    private void onClickRingItem(int itemId) {
        if (song != null) {
            if ((curInterface == INTERFACE_COLLECTION || curInterface == INTERFACE_DOWNLOAD)
                    && isUpdatingPrice) {
                toast(R.string.processing);
                return;
            }
            if (song.isRingFree() || itemId == ITEM_ID_SET_RING) {
                handleRingItemClick(itemId);
            } else if (!TaskController.getInstance().isValidCodeSucceed()) {
                askValidCode(mActivity, itemId);
            } else {
                askRingPriceConfirm(itemId);
            }
        }
    }

    /**
     * Both overloads show a short toast on the host activity.
     */
    private void toast(String msg) {
        ToastUtils.show(mActivity, msg, Toast.LENGTH_SHORT);
    }

    private void toast(int resId) {
        ToastUtils.show(mActivity, resId, Toast.LENGTH_SHORT);
    }

    public int getCurInterface() {
        return curInterface;
    }

    /**
     * Call before showDialog. The mode is read when the menu is built and again when clicks are
     * checked.
     */
    public void setCurInterface(int curInterface) {
        this.curInterface = curInterface;
    }

    /**
     * Inserts a MediaStore audio row for the file, flagged as a ringtone only, then makes the new
     * row the default phone ringtone. getContentUriForPath picks the internal or external table
     * from the path. A null insert result ends with a failure toast and leaves the default
     * unchanged.
     */
    public void setMyRingtone(String path) {
        File sdfile = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile
                .getAbsolutePath());
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            toast(R.string.process_failed);
            return;
        }

        RingtoneManager.setActualDefaultRingtoneUri(mActivity,
                RingtoneManager.TYPE_RINGTONE, newUri);
        toast(R.string.set_ring_succeed);
    }

    /**
     * Replays the action whose id was used as the request code, and only on RESULT_OK. A cancelled
     * login or valid-code screen ends the flow. Song ids go back through onClickSongItem, and
     * cancel-collect checks login again before sending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case ITEM_ID_SEND_SONG:
            case ITEM_ID_GIVE_SONG:
            case ITEM_ID_DOWNLOAD_SONG:
            case ITEM_ID_LISTEN_SONG_DOWNLOAD:
                onClickSongItem(requestCode);
                break;

            case ITEM_ID_DOWNLOAD_RING:
            case ITEM_ID_SET_RING:
                onClickRingItem(requestCode);
                break;

            case ITEM_ID_CANCEL_COLLECT:
                if (TaskController.getInstance().isLoggedIn()) {
                    TaskController.getInstance().deleteUserFavoriteSong(
                            mActivity, song.getsId());
                }
                break;

            case ITEM_ID_COLLECT:
                markAsFavorite();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Pairs an item id with its menu label so that a row click can be turned back into an action.
     */
    static class SongActionItem {

        int itemId;

        String text;

        private SongActionItem(int itemId, String text) {
            this.itemId = itemId;
            this.text = text;
        }

        static class Factory {

            Context context;

            Factory(Context context) {
                this.context = context;
            }

            /**
             * Maps an id to its label string. An id with no case gets a null label rather than an
             * error.
             */
            SongActionItem produce(final int itemId) {
                String text = null;
                switch (itemId) {
                case ITEM_ID_SHARE:
                    text = context.getString(R.string.share);
                    break;

                case ITEM_ID_SEND_SONG:
                    text = context.getString(R.string.select_song);
                    break;

                case ITEM_ID_GIVE_SONG:
                    text = context.getString(R.string.push_song);
                    break;

                case ITEM_ID_DOWNLOAD_SONG:
                    text = context.getString(R.string.download_song);
                    break;

                case ITEM_ID_LISTEN_SONG_DOWNLOAD:
                    text = context.getString(R.string.download);
                    break;

                case ITEM_ID_COLLECT:
                    text = context.getString(R.string.collect);
                    break;

                case ITEM_ID_CANCEL_COLLECT:
                    text = context.getString(R.string.cancel_collect);
                    break;

                case ITEM_ID_DOWNLOAD_RING:
                    text = context.getString(R.string.ring_set);
                    break;

                case ITEM_ID_SET_RING:
                    text = context.getString(R.string.set_default_ring);
                    break;

                case ITEM_ID_SET_MOBILE_RING:
                    text = context.getString(R.string.set_moblie_ring);
                    break;
                }
                return new SongActionItem(itemId, text);
            }

        }
    }
}
