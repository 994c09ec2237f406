/*
 * Renders an audio message as a card with play, speed, progress and duration controls, and drives
 * playback through the shared AudioPlayer instance. bind stores the message URI and duration and
 * resets speed and controls. attach then registers this holder as the player's listener for that
 * URI and wires the button listeners, and detach undoes both, so bind must come before attach for
 * the URI to match the message. The player reports back through the PlaybackListener callbacks,
 * which toggle the play button, swap the duration label for the speed button and move the seek
 * bar, while setAlignment recolours the card for the visitor or operator side.
 */
package im.crisp.client.internal.viewholders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AudioMessage;
import im.crisp.client.internal.helpers.AudioPlayer;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.l0.DensityUtils;
import im.crisp.client.internal.utils.LabelFormatter;
import im.crisp.client.internal.theme.ThemeUtils.ThemeColor;

final class AudioMessageHolder extends BaseMessageHolder implements AudioPlayer.PlaybackListener {
    /**
     * Alpha applied to icon, text and indicator colours when a control is disabled, giving 0.38 of
     * the enabled colour.
     */
    private static final float DISABLED_ALPHA = 0.38f;
    /**
     * Lower alpha used for control backgrounds, seek progress and thumb when disabled.
     */
    private static final float DISABLED_BACKGROUND_ALPHA = 0.12f;

    /**
     * Key under which this holder registers with AudioPlayer and asks it to play, pause or change
     * speed; set by bind.
     */
    private Uri audioUri;
    private AudioSpeed speed = AudioSpeed.ONE;
    /**
     * Total length in seconds from the message, used as the denominator in updateProgress.
     */
    private int durationSeconds;
    private final MaterialCardView card;
    private final MaterialButton playButton;
    private final AppCompatSeekBar seekBar;
    private final MaterialButton speedButton;
    private final TextView durationView;

    @SuppressLint("ClickableViewAccessibility")
    public AudioMessageHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_content);
        playButton = itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        seekBar = itemView.findViewById(R.id.crisp_sdk_audio_seek);
        // onSeekTouch consumes every event, so the bar only displays progress and cannot be
        // dragged.
        seekBar.setOnTouchListener(AudioMessageHolder::onSeekTouch);
        speedButton = itemView.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Copies the top padding into the bottom so the speed label has equal vertical padding.
        speedButton.setPadding(
                speedButton.getPaddingLeft(),
                speedButton.getPaddingTop(),
                speedButton.getPaddingRight(),
                speedButton.getPaddingTop()
        );
        durationView = itemView.findViewById(R.id.crisp_sdk_audio_duration);
    }

    @Override
    public void setAlignment(boolean isVisitor) {
        super.setAlignment(isVisitor);
        // Colours depend on which side the message sits, so they are reapplied each time alignment
        // changes.
        applyColors(itemView.getContext(), isVisitor);
    }

    private void applyColors(Context context, boolean alignToRight) {
        bindStatusLabels(context);

        ThemeColor themeColor = ThemeColor.getThemeColor();
        int regular = themeColor.getRegular(context);
        int shade900 = themeColor.getShade900(context);
        int reverse = themeColor.getReverse(context);

        Resources res = context.getResources();
        int foregroundMine = res.getColor(R.color.crisp_sdk_chat_messages_audio_mine_foreground);
        int backgroundMine = res.getColor(R.color.crisp_sdk_surfaceVariant);

        card.setCardBackgroundColor(alignToRight ? backgroundMine : regular);

        // ColorStateList takes the first matching state set, so the enabled entry must come first;
        // the empty set matches everything else, which here means disabled.
        int[][] states = new int[][] { new int[] { android.R.attr.state_enabled }, new int[0] };

        ColorStateList iconsList = new ColorStateList(states, new int[] { reverse, ColorUtils.withAlpha(reverse, DISABLED_ALPHA) });
        playButton.setIconTint(iconsList);
        speedButton.setTextColor(iconsList);

        // Visitor cards use the surfaceVariant background with regular-coloured controls; operator
        // cards use the regular background with shade900 controls.
        int controlsColor = alignToRight ? regular : shade900;
        ColorStateList controlsList = new ColorStateList(states, new int[] { controlsColor, ColorUtils.withAlpha(controlsColor, DISABLED_BACKGROUND_ALPHA) });
        playButton.setBackgroundTintList(controlsList);
        speedButton.setBackgroundTintList(controlsList);
        seekBar.setProgressTintList(controlsList);
        seekBar.setThumbTintList(controlsList);

        int indicatorsColor = alignToRight ? foregroundMine : reverse;
        ColorStateList indicatorsList = new ColorStateList(states, new int[] { indicatorsColor, ColorUtils.withAlpha(indicatorsColor, DISABLED_ALPHA) });
        seekBar.setProgressBackgroundTintList(indicatorsList);
        durationView.setTextColor(indicatorsList);
    }

    public void bind(@NonNull AudioMessage message) {
        // The URL is turned into a Uri through its string form, and this Uri keys every
        // AudioPlayer call the holder makes.
        audioUri = Uri.parse(message.getUrl().toString());
        durationSeconds = message.getDuration();

        // A recycled holder may still show a faster speed from its previous message, so speed
        // returns to 1x on every bind.
        setSpeed(AudioSpeed.ONE);

        // Re-enables controls that onPlaybackFailed may have disabled for an earlier message.
        setControlsEnabled(true);

        setDuration(durationSeconds);
    }

    private void setSpeed(AudioSpeed value) {
        speed = value;
        speedButton.setText(AudioSpeed.getLabel(speed, itemView.getContext()));
    }

    private void setDuration(long seconds) {
        durationView.setText(LabelFormatter.formatDuration(seconds));
    }

    // A position of -1 resets the progress to zero
    private void updateProgress(long positionMs) {
        int percentage = 0;
        if (positionMs != -1L) {
            if (durationSeconds > 0) {
                // Converts milliseconds into a 0 to 100 share of the length; for example 15000 ms
                // into a 30 s message gives 15000 * 100 / 30000 = 50.
                percentage = (int) (positionMs * 100 / (durationSeconds * 1000));
            } else {
                // A zero or negative duration gives no basis for a fraction, so any real position
                // shows the bar full.
                percentage = 100;
            }
        }
        // The second argument animates the move to the new value.
        seekBar.setProgress(percentage, true);
    }

    private static boolean onSeekTouch(View v, MotionEvent event) {
        // Consume every touch so the seek bar cannot be dragged
        return true;
    }

    @Override
    public void onPlaybackReady() {
        setControlsEnabled(true);
    }

    @Override
    public void onPlaybackFailed() {
        setControlsEnabled(false);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playButton.setChecked(isPlaying);

        // While playing, the speed button takes the duration label's place; INVISIBLE keeps both
        // slots in the layout so nothing shifts.
        durationView.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        speedButton.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPlaybackProgress(long positionMs) {
        updateProgress(positionMs);
    }

    @Override
    public void onStop() {
        // Returns the row to its idle look: unchecked button, speed hidden, duration shown and
        // progress at zero through the -1 sentinel.
        playButton.setChecked(false);
        speedButton.setVisibility(View.INVISIBLE);

        durationView.setVisibility(View.VISIBLE);

        updateProgress(-1L);
    }

    @Override
    public void onPlaybackEnded() {
        // Reaching the end is handled exactly like a stop.
        onStop();
    }

    private void setControlsEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        speedButton.setEnabled(enabled);
    }

    private void onPlayToggled(MaterialButton buttonView, boolean isChecked) {
        // Checking the button starts playback of this URI at the current speed with this holder as
        // listener; unchecking pauses it.
        if (isChecked) {
            AudioPlayer.getInstance(itemView.getContext()).play(audioUri, this, AudioSpeed.getValue(speed));
        } else {
            AudioPlayer.getInstance(itemView.getContext()).pause(audioUri);
        }
    }

    private void cycleSpeed(View view) {
        // Advances the speed and updates the label first, then sends the new rate for this URI to
        // the player.
        setSpeed(AudioSpeed.nextSpeed(speed));
        AudioPlayer.getInstance(itemView.getContext()).setSpeed(audioUri, AudioSpeed.getValue(speed));
    }

    private void bindListeners() {
        // addOnCheckedChangeListener appends rather than replaces, so unbindListeners must clear
        // the listeners before the next attach or the toggle would fire more than once per change.
        playButton.addOnCheckedChangeListener(this::onPlayToggled);
        speedButton.setOnClickListener(this::cycleSpeed);
    }

    private void unbindListeners() {
        playButton.clearOnCheckedChangeListeners();
        speedButton.setOnClickListener(null);
    }

    public void attach() {
        // Needs the audioUri set by bind; registers for player callbacks first, then wires the
        // buttons.
        AudioPlayer.getInstance(itemView.getContext()).addListener(audioUri, this);
        bindListeners();
    }

    public void detach() {
        // Listeners are removed first, so no button press can reach the player for this URI after
        // it stops reporting to this holder.
        unbindListeners();
        AudioPlayer.getInstance(itemView.getContext()).removeListener(audioUri, this);
    }

    public enum AudioSpeed {
        ONE(1f),
        ONE_HALF(1.5f),
        TWO(2f);

        private final float value;

        AudioSpeed(float value) {
            this.value = value;
        }

        /**
         * Cycles ONE to ONE_HALF to TWO; TWO and any unexpected value wrap back to ONE.
         */
        public static AudioSpeed nextSpeed(@NonNull AudioSpeed value) {
            switch (value) {
                case ONE:
                    return ONE_HALF;
                case ONE_HALF:
                    return TWO;
                case TWO:
                default:
                    return ONE;
            }
        }

        public static float getValue(@NonNull AudioSpeed value) {
            return value.value;
        }

        /**
         * Returns a string resource id, looked up by name at runtime, not the label text itself.
         */
        public static int getLabel(@NonNull AudioSpeed value, @NonNull Context context) {
            return value.getText(context);
        }

        private int getText(@NonNull Context context) {
            switch (this) {
                case ONE_HALF:
                    return DensityUtils.getStringResId(context, "crisp_sdk_audio_speed_1.5");
                case TWO:
                    return DensityUtils.getStringResId(context, "crisp_sdk_audio_speed_2");
                case ONE:
                default:
                    return DensityUtils.getStringResId(context, "crisp_sdk_audio_speed_1");
            }
        }
    }
}
