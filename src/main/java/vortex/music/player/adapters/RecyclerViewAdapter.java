/*
 * Shows a list of Sound rows in a RecyclerView, either a downloaded list or a top chart, and in
 * chart mode inserts a native ad row at every fifteenth position when ads are loaded. Each adapter
 * position is also its view type, so onCreateViewHolder can choose the ad or song layout from the
 * position alone. Row taps and popup actions play, stop, delete, share or copy a sound through the
 * shared music service and the listeners passed in. Long presses build a multi-selection in
 * mapClicked, and while it is non-empty taps toggle selection instead of playing. Ad taps resolve
 * a redirect behind a timed loading dialog and then open the store link.
 */
package vortex.music.player.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.inappertising.ads.searchbox.BoxLoaderView;
import com.inappertising.ads.tracking.ModernTracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import net.pubnative.library.model.NativeAdModel;

import vortex.music.player.JustMusicApplication;
import vortex.music.player.R;
import vortex.music.player.activities.MainActivity;
import vortex.music.player.analytics.AnalyticsHelper;
import vortex.music.player.db.factory.HelperFactory;
import vortex.music.player.db.tables.Sound;
import vortex.music.player.interfaces.OnAdapterClickListener;
import vortex.music.player.interfaces.OnAdapterLongClickListener;
import vortex.music.player.interfaces.SongListener;
import vortex.music.player.sharedpreferences.SharedHelper;
import vortex.music.player.utils.MetadataRetriever;
import vortex.music.player.utils.NativePubHelper;
import vortex.music.player.utils.RedirectURL;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * List modes held in type: DOWNLOADED rows never get ads and enable the downloaded-only popup
     * item, while TOP_CHART rows may be interleaved with ad rows.
     */
    public static final int DOWNLOADED = -1, TOP_CHART = 0;
    /**
     * Number of ad rows added to the item count; it stays 0 unless ads were loaded when the first
     * constructor ran and there are at least COUT_ITEM sounds.
     */
    private int pubCount = 0;
    /**
     * Spacing of ad rows: adapter positions 15, 30, 45 and so on become ads, but position 0 never
     * does.
     */
    private static final int COUT_ITEM = 15;
    private List<Sound> sounds;
    private final Context context;
    private final int type;
    private SongListener downloaderListener;
    /**
     * Formats a duration as minutes and seconds; the UTC zone keeps the local offset from shifting
     * the value.
     */
    private final SimpleDateFormat sdf;
    private OnAdapterClickListener listener;
    private OnAdapterLongClickListener longClickListener;
    /**
     * Read once at construction, so a later preference change only applies to a new adapter.
     */
    private final boolean isCoversEnabled;
    /**
     * Selected rows keyed by adapter position, not sound index; the TreeMap keeps values in
     * position order for onLongClickContinue.
     */
    private Map<Integer, Sound> mapClicked = new TreeMap<>();
    private static final String TAG_POSITION = "position";

    /**
     * Chart or downloaded adapter whose ad-row count is fixed here from the current ad list and
     * sound count.
     */
    public RecyclerViewAdapter(Context context, List<Sound> sounds,
                               SongListener downloaderListener, int type, OnAdapterClickListener listener,
                               OnAdapterLongClickListener longClickListener) {
        this.sounds = sounds;
        this.context = context;
        this.type = type;
        this.downloaderListener = downloaderListener;
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();
        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With ads loaded and 40 sounds, pubCount is 40 / 15 = 2; with 14 sounds it stays 0.
        if (NativePubHelper.getAds().size() > 0) {
            if (sounds.size() >= COUT_ITEM) {
                this.pubCount = sounds.size() / COUT_ITEM;
            } else {
                this.pubCount = 0;
            }
        } else {
            this.pubCount = 0;
        }
    }

    /**
     * Always builds a DOWNLOADED adapter with no ad rows.
     */
    public RecyclerViewAdapter(Context context, final List<Sound> sounds,
                               SongListener downloaderListener, final OnAdapterClickListener listener, OnAdapterLongClickListener longClickListener) {
        this.sounds = sounds;
        this.pubCount = 0;
        this.context = context;
        this.type = DOWNLOADED;
        this.downloaderListener = downloaderListener;
        this.listener = listener;
        this.longClickListener = longClickListener;
        sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.isCoversEnabled = SharedHelper.getSharedPreferences().isCoversEnabled();
    }

    /**
     * Ends selection mode by dropping all selected rows and redrawing each one that was selected.
     */
    public void clearAll() {
        Set<Integer> keys = mapClicked.keySet();
        // The map is replaced before the notifications, so each rebind finds mapClicked empty and
        // draws the row unselected; keys still holds the old map's positions.
        mapClicked = new TreeMap<Integer, Sound>();
        for (Integer key : keys) {
            notifyItemChanged(key);
        }
    }

    /**
     * Toggles one row in the selection and reports the change; position indexes sounds,
     * realPosition is the adapter position used as key and for redraw.
     */
    public void longClick(int position, int realPosition) {
        // The first selected row starts selection mode and tells the listener whether this is the
        // downloaded list.
        if (mapClicked.size() == 0) {
            mapClicked.put(realPosition, sounds.get(position));
            listener.onLongClickStart(sounds.get(position), longClickListener, type == DOWNLOADED);
            notifyItemChanged(realPosition);
        } else {
            // Later long presses or taps flip the row in or out of the selection.
            if (mapClicked.get(realPosition) == null) {
                mapClicked.put(realPosition, sounds.get(position));
            } else {
                mapClicked.remove(realPosition);
            }
            // Removing the last selected row ends selection mode; otherwise the listener gets the
            // current selection as a fresh list in position order.
            if (mapClicked.size() == 0) {
                listener.onLongClickFinish();
            } else {
                listener.onLongClickContinue(new ArrayList<Sound>(mapClicked.values()));
            }
            notifyItemChanged(realPosition);
        }
    }

    @Override
    public int getItemCount() {
        // Sounds plus ad rows, so 40 sounds with pubCount 2 give 42 items.
        return sounds.size() + pubCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = null;
        switch (type) {
            case DOWNLOADED:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
                break;
            case TOP_CHART:
                // every COUT_ITEM-th row of the chart is a native ad slot
                if (NativePubHelper.getAds().size() > 0 && position % COUT_ITEM == 0 && position != 0) {
                    // Only positions whose slot number is within pubCount get the ad layout; with
                    // pubCount 2, position 45 (slot 3) gets a song row.
                    if (position / COUT_ITEM <= pubCount) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_pub, parent, false);
                        break;
                    } else {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
                        break;
                    }
                } else {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_layout, parent, false);
                }
                break;
            default:
                break;
        }
        return new ViewHolder(v);
    }

    @Override
    final public int getItemViewType(int position){
       return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final int realPosition = position;
        final View v = holder.view;

        // Ad row: same slot rule as onCreateViewHolder, so positions 15 and 30 are ads when
        // pubCount is at least 2.
        if ((type == TOP_CHART) && position % COUT_ITEM == 0 && position != 0 && NativePubHelper.getAds().size() > 0 && position / COUT_ITEM <= pubCount) {
            int i = position / COUT_ITEM;
            i = i % 2;
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            TextView title = (TextView) v.findViewById(R.id.title);
            RedirectURL redirectURL = new RedirectURL();

            // The slot number is wrapped onto the loaded ads, so with 2 ads slot 3 becomes 3 - 2 =
            // 1 and reuses the second ad.
            int adIndex = position / COUT_ITEM;
            while (NativePubHelper.getAds().size() <= adIndex) {
                adIndex = adIndex - NativePubHelper.getAds().size();
            }
            if (adIndex < 0) {
                adIndex = 0;
            }
            final NativeAdModel model = NativePubHelper.getAds().get(adIndex);

            // Hands the row view to the ad model so it can confirm the impression itself.
            model.confirmImpressionAutomatically(context, v);



            if (icon != null) {
                Picasso.with(context).load(model.iconUrl).into(icon);
            }
            // If reading the store rating throws, the bar falls back to five stars.
            try{
                ratingBar.setRating(model.getStoreRating());
            } catch (Exception e){
                if(ratingBar!=null){
                    ratingBar.setRating(5);
                }
            }
            if (ratingBar != null) {
                ratingBar.setVisibility(View.VISIBLE);
            }
            if (title != null) {
                title.setText(model.title);
            }
            // The click URL is stored now and resolved only when the download button is tapped.
            redirectURL.setResultUrl(model.click_url);

            if(v.findViewById(R.id.download)!=null){
                // Starts resolving the redirect, then shows the loading dialog that polls for the
                // final store link; the empty package name is what showMarket records.
                v.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redirectURL.exec(context, redirectURL.getResultUrl());
                        showDialogLoading(redirectURL, "");
                    }
                });
            }



        } else {

            final ImageView play = (ImageView) v.findViewById(R.id.playingSong);
            ImageView popup = (ImageView) v.findViewById(R.id.popup);
            final TextView name = (TextView) v.findViewById(R.id.songName);
            final TextView artist = (TextView) v.findViewById(R.id.artist);
            final TextView duration = (TextView) v.findViewById(R.id.length);
            final ImageView imageView = (ImageView) v.findViewById(R.id.cover);

            // With covers turned off the cover view is hidden, and the image work below still runs
            // on it.
            if (!isCoversEnabled) {
                imageView.setVisibility(View.GONE);

            }

            // A selected row hides its popup button and uses the selection colors; other rows get
            // the normal colors.
            if (mapClicked.size() > 0 && mapClicked.get(realPosition) != null) {
                popup.setVisibility(View.GONE);
            } else {
                popup.setVisibility(View.VISIBLE);
            }

            if (mapClicked.size() > 0 && mapClicked.get(realPosition) != null) {
                holder.itemView.findViewById(R.id.bottom_line_layout).setBackgroundColor(context.getResources().getColor(R.color.selection_line_color));
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.selection_background_color));
            } else {
                holder.itemView.findViewById(R.id.bottom_line_layout).setBackgroundColor(context.getResources().getColor(R.color.navigation_line_color));
                v.setBackgroundColor(v.getContext().getResources().getColor(R.color.background1));
            }
            // Resets the indicator, popup icon and default cover before data is applied, so a
            // rebind starts from defaults.
            play.setBackgroundResource(R.drawable.equalizer_animation);
            popup.setBackgroundResource(R.drawable.ic_more_vert_white_36dp);
            imageView.setImageResource(R.drawable.album1);

            // skip the ad rows that precede this item
            int soundPosition = position;
            // Example with pubCount 2: position 20 has one ad row above it (20 / 15 = 1), so it
            // shows sound 19; the cap keeps rows past the last ad shifted by pubCount only.
            if (NativePubHelper.getAds().size() > 0 && position > pubCount) {
                int count = (position / COUT_ITEM);
                if (count > pubCount) {
                    count = pubCount;
                }
                soundPosition = position - count;
            }

            final Sound sound = sounds.get(soundPosition);
            // Duration is in seconds: 215 s formats as 03:35; hours are not shown, so 3725 s reads
            // 02:05.
            duration.setText(sdf.format(new Date(sound.getDuration() * 1000)));
            // Starts the music service when absent; the playing checks below then see null and
            // hide the indicator on this bind.
            if (JustMusicApplication.getSevice() == null) {
                JustMusicApplication.startService(context);
            }
            switch (type) {
                case DOWNLOADED:
                    name.setText(sound.getTitle());
                    artist.setText(sound.getArtist());
                    // Downloaded list: the equalizer animates only for the current sound, matched
                    // by a non-zero id or by URL, and only while the service is playing.
                    if (JustMusicApplication.getSevice() != null && JustMusicApplication.getSevice().isPlaying()) {
                        if (JustMusicApplication.getSevice().getCurrentSound() != null && JustMusicApplication.getSevice().getCurrentSoundId() != -1) {
                            if ((JustMusicApplication.getSevice().getCurrentSoundId() == sound.getIdSound() && sound.getIdSound() != 0) || sound.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())) {
                                AnimationDrawable frameAnimation = (AnimationDrawable) play.getBackground();
                                frameAnimation.start();
                                play.setVisibility(View.VISIBLE);
                            } else {
                                play.setVisibility(View.INVISIBLE);

                            }
                        } else {
                            play.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        play.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    name.setText(sound.getTitle());
                    artist.setText(sound.getArtist());
                    // Chart list: same check, but an id match counts even when the id is 0.
                    if (JustMusicApplication.getSevice() != null && (JustMusicApplication.getSevice().isPlaying())) {
                        if (JustMusicApplication.getSevice().getCurrentSound() != null && JustMusicApplication.getSevice().getCurrentSoundId() != -1) {
                            if (JustMusicApplication.getSevice().getCurrentSoundId() == sound.getIdSound() || sound.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())) {
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) play.getBackground();
                                play.setVisibility(View.VISIBLE);
                                frameAnimation.start();
                            } else {
                                play.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            play.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        play.setVisibility(View.INVISIBLE);
                    }
            }
            final int finalPosition = soundPosition;
            // A selected row shows a check mark instead of its cover.
            if (mapClicked.size() > 0 && mapClicked.get(realPosition) != null) {
                imageView.setImageResource(R.drawable.check1);
            } else {
                // Sounds with id 0 get their cover from MetadataRetriever, which falls back to the
                // default art on error or a null bitmap.
                if (sound.getIdSound() == 0) {
                    MetadataRetriever task = new MetadataRetriever(context, sound, new MetadataRetriever.OnMetadataRetrieverListener() {
                        @Override
                        public void onError(final Sound sound) {
                            imageView.setImageResource(R.drawable.album1);
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageResource(R.drawable.album1);
                            }
                        }
                    });
                    task.execute();
                } else {
                    // Other sounds load their cover URL when one is set; otherwise the default art
                    // stays.
                    if (!TextUtils.isEmpty(sound.getCover())) {
                        Picasso.with(context).load(sound.getCover()).into(imageView);
                    }
                }
            }
            // Row taps carry both the sound index, for playback, and the adapter position, for
            // selection.
            v.setOnClickListener(new Click(finalPosition, realPosition));
            v.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(finalPosition));
            popup.setOnClickListener(new SongClick(soundPosition));
            // A long press always consumes the event and toggles this row's selection.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longClick(finalPosition, realPosition);
                    return true;
                }
            });
            // These repeat the listeners set just above with the same sound index.
            popup.setOnClickListener(new SongClick(soundPosition));
            v.findViewById(R.id.popupLayout).setOnClickListener(new SongClick(soundPosition));
        }
    }


    /**
     * Holds the inflated row; view and itemView are the same object.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    /**
     * Opens the per-song popup for the sound at position, an index into sounds.
     */
    private class SongClick implements View.OnClickListener {

        private ProgressBar progressBar;
        private ImageView imageView;
        private final int position;

        public SongClick(int position, ProgressBar progressBar, ImageView imageView) {
            this.progressBar = progressBar;
            this.imageView = imageView;
            this.position = position;
        }

        public SongClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Ignored while rows are selected, and only the popup button or its layout opens the
            // menu.
            if (mapClicked.size() == 0) {
                final Sound sound = sounds.get(position);
                switch (v.getId()) {
                    case R.id.popup:
                        showPopup(v);
                        break;
                    case R.id.popupLayout:
                        showPopup(v);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Builds the popup, sets item 0 to Play or Stop for this song and runs the chosen action.
         */
        public void showPopup(View v) {
            // The context must be a MainActivity with a support action bar; its themed context
            // styles the menu.
            PopupMenu popupMenu = new PopupMenu(((MainActivity) context).getSupportActionBar().getThemedContext(), v);
            Menu menu = popupMenu.getMenu();
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.popup, menu);
            // Item 5 of the popup menu is shown only in the downloaded list.
            if (type != DOWNLOADED) {
                popupMenu.getMenu().getItem(5).setVisible(false);
            }
            final Sound song = sounds.get(position);
            boolean isPlaying;
            // Item 0 reads Stop when this song is the current one. An id match counts even when
            // paused, but a URL match counts only while playing. Without the service it reads Play.
            if (JustMusicApplication.getSevice() != null && ((JustMusicApplication.getSevice().getCurrentSoundId() != 0 && JustMusicApplication.getSevice().getCurrentSoundId() == song.getIdSound()) ||
                    (JustMusicApplication.getSevice().isPlaying() && JustMusicApplication.getSevice().getCurrentSound() != null && song.getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())))) {

                popupMenu.getMenu().getItem(0).setTitle(R.string.stop);
                isPlaying = true;
            } else {
                popupMenu.getMenu().getItem(0).setTitle(R.string.play);
                isPlaying = false;
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;

                    switch (item.getItemId()) {
                        case R.id.play:
                            // Playback needs a network unless .JustMusic/<id>.mp3 exists or the id
                            // is 0; otherwise a check-connection toast is shown.
                            File path = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                            if (!internetEnabled() && !path.exists() && song.getIdSound() != 0) {
                                Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                            } else {
                                // isPlaying was fixed when the menu opened, so this stops playback
                                // if the song matched then, even if the service changed since.
                                if (isPlaying) {
                                    JustMusicApplication.getSevice().stopPlay();
                                } else {
                                    try {
                                        play(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        case R.id.delete:
                            // Asks for confirmation and reports the result through
                            // downloaderListener.
                            delete(song.getIdSound(), song.getUrl());
                            break;
                        case R.id.playlist:
                            // The listener opens the playlist dialog for this song.
                            listener.startDialog(song);
                            break;
                        case R.id.share:
                            // Shares artist, title and store link as plain text through a chooser.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listen) +
                                    " " + song.getArtist() + " - " + song.getTitle() +
                                    context.getString(R.string.inJsutMusic) + "\n" + context.getString(R.string.market_link));
                            share.setType("text/plain");
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.shareWith)));

                            break;
                        case R.id.copy:
                            // Puts artist, title and the store link on the clipboard and confirms
                            // with a short toast.
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", song.getArtist() + " - " + song.getTitle() + " | Vortex Music - " + context.getString(R.string.market_link));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.sharePlayer:
                            // Shares the app's own text and store link, without song details.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText) + "\n" + context.getString(R.string.market_link));
                            intent.setType("text/plain");
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareWith)));
                            break;
                        default:
                            // Unknown menu ids are reported as unhandled.
                            handled = false;
                            break;
                    }
                    return handled;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * After confirmation, removes the sound's record (by url when the id is 0) and its cached
     * .JustMusic/<id>.mp3 file. Then it reports success, or onError("") on any exception.
     */
    public void delete(final int id, final String url) {
        MaterialDialog.Builder ad = new MaterialDialog.Builder(context);
        ad.title(context.getString(R.string.warning));
        ad.content(context.getString(R.string.deleting));
        ad.positiveText(context.getString(R.string.yes));
        ad.negativeText(context.getString(R.string.no));
        ad.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                try {
                    if (id != 0) {
                        HelperFactory.getHelper().getSoundDao().deleteRecentlySound(id);
                    } else {
                        HelperFactory.getHelper().getSoundDao().deleteRecentlySound(url);
                    }
                    // The cached file name uses id, so a sound with id 0 matches the file 0.mp3.
                    File path = new File(Environment.getExternalStorageDirectory().toString(), ".JustMusic");
                    if (path.exists()) {
                        File file = new File(path, id + ".mp3");
                        file.delete();
                    }
                    downloaderListener.onSuccess(null);
                } catch (Exception e) {
                    downloaderListener.onError("");
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // Declining only closes the dialog; nothing is deleted and no listener is called.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        // Applies the app colors to the dialog background, buttons, title and content before
        // showing it.
        ad.backgroundColorRes(R.color.actionbar_color).positiveColorRes(R.color.colorAccent).negativeColorRes(R.color.colorAccent).neutralColorRes(R.color.colorAccent).contentColor(context.getResources().getColor(R.color.textColor)).titleColor(context.getResources().getColor(R.color.textColor));
        ad.show();
    }

    /**
     * True only when there is an active network that is both connected and available.
     */
    private boolean internetEnabled() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected() || !activeNetwork.isAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Row tap handler; position indexes sounds and realPostion is the adapter position used for
     * selection.
     */
    private class Click implements View.OnClickListener {

        private final int position;
        private final int realPostion;

        public Click(int position, int realPostion) {
            super();
            this.position = position;
            this.realPostion = realPostion;
        }

        @Override
        public void onClick(final View v) {
            // With no selection a tap plays the sound; during selection it toggles the row like a
            // long press.
            if (mapClicked.size() == 0) {
                File file = new File(Environment.getExternalStorageDirectory(), ".JustMusic/" + sounds.get(position).getIdSound() + ".mp3");
                // Same offline rule as the popup Play item: a cached file or an id of 0 lets
                // playback start without a network.
                if (!internetEnabled() && !file.exists() && sounds.get(position).getIdSound() != 0) {
                    Toast.makeText(context, context.getString(R.string.check_inet), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        play(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                longClick(position, realPostion);
            }
        }
    }

    /**
     * Hands this adapter's sound list and the chosen index to the service and starts playback;
     * callers catch whatever it throws.
     */
    private void play(int position) throws Exception {
        // When nothing plays, the service is loaded with the list and initialized at the chosen
        // index.
        if (!JustMusicApplication.getSevice().isPlaying()) {
            JustMusicApplication.getSevice().setCurrentSounds(sounds);
            JustMusicApplication.getSevice().setInitPosition(position);
            JustMusicApplication.getSevice().init();
        } else {
            // The tapped song counts as current when its non-zero id matches, or when its id is 0
            // and its URL matches.
            if ((sounds.get(position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId() && sounds.get(position).getIdSound() != 0) ||
                    (sounds.get(position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl()) && sounds.get(position).getIdSound() == 0)) {
                JustMusicApplication.getSevice().setCurrentSounds(sounds);
                // Re-selecting the current song moves the service to that index without init and
                // asks the listener to open the player.
                JustMusicApplication.getSevice().currentSound(position);
                if (listener != null) {
                    listener.startPlayer();
                }
            } else {
                JustMusicApplication.getSevice().setCurrentSounds(sounds);
                JustMusicApplication.getSevice().setInitPosition(position);
                JustMusicApplication.getSevice().init();
            }
        }
        // Every path ends by starting playback, including after init.
        JustMusicApplication.getSevice().startPlay();
    }

    /**
     * Shows a non-cancelable loading dialog while redirectURL resolves, then opens the result at
     * most once.
     */
    public void showDialogLoading(final RedirectURL redirectURL, final String packageName) {
        View layoutDialog = View.inflate(context, R.layout.loading_offer_layout, null);
        final AlertDialog alert = new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog_Alert).setView(layoutDialog).setCancelable(false).create();
        alert.show();
        final BoxLoaderView loadingAnimation = (BoxLoaderView) layoutDialog.findViewById(R.id.animation_loading);
        // Polls every 200 ms for up to 5 seconds, so there are about 25 ticks before onFinish.
        new CountDownTimer(5000, 200) {
            boolean showMarket = false;

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (redirectURL.getResultUrl() != null && (redirectURL.getResultUrl().contains("https://play.google.com/") || redirectURL.getResultUrl().contains("market://"))) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showMarket is shared by the ticks and onFinish, so the link
                                // opens once even if both fire.
                                if (!showMarket) {
                                    showMarket = true;
                                    showMarket(packageName, redirectURL.getResultUrl());
                                }
                                loadingAnimation.setVisibility(View.GONE);
                                alert.cancel();
                                // Stops the timer so onFinish does not open the link a second
                                // time.
                                cancel();
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFinish() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!showMarket) {
                                showMarket = true;
                                showMarket(packageName, redirectURL.getResultUrl());
                            }
                            alert.cancel();
                            cancel();
                        } catch (Throwable e) {

                        }
                    }
                });
            }
        }.start();
    }


    /**
     * Records an ad click, marks packageName for install and opens link in a new task.
     */
    private void showMarket(String packageName, String link) {
        // Sends a click tracking event with app wall parameters before opening anything.
        ModernTracker.getInstance(context).sendEvent(ModernTracker.TrackEvent.CLICK, AnalyticsHelper.constructParamsAppWall(context));
        // Initializes shared preferences if needed before writing the install flag.
        if (SharedHelper.getSharedPreferences() == null) {
            SharedHelper.initSharedPreferences(context);
        }
        // The package is saved as pending install even if opening the link fails below.
        SharedHelper.getSharedPreferences().setPackages4Install(packageName, true);
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The new-task flag lets the view intent start from any Context; failures to start it
            // are caught.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }


}
