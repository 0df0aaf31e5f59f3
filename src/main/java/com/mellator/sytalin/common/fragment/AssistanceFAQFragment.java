/*
 * Plays a bundled raw video in a loop inside a dialog with a close area. The video view keeps a
 * solid background until 500 ms after the player is prepared, then turns transparent, and each
 * completion starts playback again. Pausing or saving state dismisses the dialog, so it closes
 * once the activity leaves the foreground, and destroy, detach and resume reset the background and
 * stop or start playback.
 */
package com.mellator.sytalin.common.fragment;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;

public class AssistanceFAQFragment extends RootFragment {
    @BindView(R.id.close_section)
    RelativeLayout close_section;

    @BindView(R.id.toolbar)
    Toolbar toolbar_assistance;
    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;
    @BindView(R.id.videoView)
    VideoView videoView;


    /**
     * Applies the assistance theme only when asked to; otherwise the dialog keeps its default
     * style.
     */
    public static AssistanceFAQFragment newInstance(final boolean useAssistanceTheme) {
        final AssistanceFAQFragment fragment = new AssistanceFAQFragment();

        if (useAssistanceTheme) {
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assistance_faq, container, false);
        ButterKnife.bind(this, view);

        toolbar_overlay_title.setText(R.string.assistance_help);

        // Restarting on completion makes the video loop without end until it is stopped.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });

        // The background stays in place for 500 ms after preparation before it is cleared to
        // transparent.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, 500);
            }
        });
        // Stops playback before dismissing, so the video does not keep running while the dialog
        // closes.
        close_section.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                videoView.stopPlayback();
                dismiss();
            }
        });

        videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.assistance_faq));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the container background and stops playback; onDetach and onSaveInstanceState
        // do the same cleanup.
        videoView.setBackgroundColor(getResources().getColor(R.color.backgroundContainer));
        videoView.stopPlayback();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        videoView.setBackgroundColor(getResources().getColor(R.color.backgroundContainer));
        videoView.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause closes the dialog instead of keeping it to resume later.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the solid background before starting playback again.
        videoView.setBackgroundColor(getResources().getColor(R.color.backgroundContainer));
        videoView.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calls onDetach directly so its background reset and stopPlayback run, then closes the
        // dialog.
        onDetach();
        dismiss();
    }
}
