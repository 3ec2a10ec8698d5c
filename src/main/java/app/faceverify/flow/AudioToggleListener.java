/*
 * Handles taps on the elderly-mode audio button. The fragment's isAudioOpen flag is flipped and
 * reported through mDTCallBack, then the icon is redrawn for the resulting state, and AudioPlayer
 * is stopped when audio is off.
 */
package app.faceverify.flow;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.dtf.face.ui.pelsafen.FaceShowElderlyFragment;
import com.dtf.face.verify.R;

import faceverify.AudioPlayer;

public final class AudioToggleListener implements View.OnClickListener {
    public final FaceShowElderlyFragment elderlyFragment;

    public AudioToggleListener(FaceShowElderlyFragment elderlyFragment) {
        this.elderlyFragment = elderlyFragment;
    }

    @Override
    public final void onClick(View v) {
        final FaceShowElderlyFragment fragment = this.elderlyFragment;
        // Without a callback the flag does not flip, so the tap only redraws the icon for the
        // unchanged state.
        if (fragment.mDTCallBack != null) {
            fragment.isAudioOpen = !fragment.isAudioOpen;
            fragment.mDTCallBack.onElderAudioSwitch(fragment.isAudioOpen);
        }
        if (fragment.ivAudio != null) {
            Drawable drawable;
            if (fragment.isAudioOpen) {
                drawable = fragment.getResources().getDrawable(R.mipmap.dtf_audio_on);
            } else {
                drawable = fragment.getResources().getDrawable(R.mipmap.dtf_audio_off);
            }
            fragment.ivAudio.setImageDrawable(drawable);
            // Playback is stopped only when audio is now off, and only inside the icon check.
            if (!fragment.isAudioOpen) {
                AudioPlayer.stop();
            }
        }
    }
}
