/*
 * Plays a video from the current book's materials full screen. It builds the file path from the
 * static book id and fileName, starts the VideoView with media controls, fades the video layout
 * in, and wires the close and info buttons, whose icons come from the book's thumbnails folder. It
 * changes views, so it belongs on the UI thread. Each run sets new click listeners, replacing
 * those from an earlier run.
 */
package app.books;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvedor.edugames.R;

import java.io.File;

public class VideoPlayer implements Runnable {
    public final BookController controller;
    public final String title;
    public final String fileName;

    public VideoPlayer(BookController controller, String fileName, String title) {
        this.controller = controller;
        this.fileName = fileName;
        this.title = title;
    }

    @Override
    public void run() {
        // The path is files/books/<bookId>/materials/<fileName>, so bookId must be set before run.
        final String path = controller.activity.getFilesDir() + "/books/"
                + BookController.bookId + "/materials/" + fileName;
        final VideoView video = controller.activity.findViewById(R.id.video_fullscreen);
        MediaController mc = new MediaController(controller.activity);
        video.setMediaController(mc);
        video.setVideoPath(path);
        // The layout is made visible first and then faded to alpha 1 over 1000 ms; this also
        // undoes the alpha 0 left by an earlier close.
        controller.activity.findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
        controller.activity.findViewById(R.id.video_layout)
                .animate().setStartDelay(0).alpha(1).setDuration(1000).start();
        video.requestFocus(0);
        video.start();
        ImageButton btnClose = controller.activity.findViewById(R.id.video_btn_close);
        btnClose.setImageURI(Uri.fromFile(new File(controller.activity.getFilesDir() + "/books/"
                + BookController.bookId + "/materials/storage/book/thumbnails/" + "video_info_close.png")));
        // Close pauses playback rather than stopping it, then fades the button's parent to 0.
        controller.activity.findViewById(R.id.video_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoView) controller.activity.findViewById(R.id.video_fullscreen)).pause();
                // GONE is applied only when the fade ends, so the fade stays visible.
                Runnable animEnd = new Runnable() {
                    @Override
                    public void run() {
                        ((View) controller.activity.findViewById(R.id.video_btn_close).getParent())
                                .setVisibility(View.GONE);
                    }
                };
                ((View) v.getParent()).animate().
                        setStartDelay(0).
                        alpha(0).
                        setDuration(1000).
                        withEndAction(animEnd).
                        start();
            }
        });
        TextView txtInfo = controller.activity.findViewById(R.id.video_txt_info);
        // The title text is set on each run, but its visibility stays as the info button last left
        // it.
        txtInfo.setText(title);
        ImageButton btnInfo = controller.activity.findViewById(R.id.video_btn_info);
        btnInfo.setImageURI(Uri.fromFile(new File(controller.activity.getFilesDir() + "/books/"
                + BookController.bookId + "/materials/storage/book/thumbnails/" + "video_info.png")));
        controller.activity.findViewById(R.id.video_btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between GONE and VISIBLE; any other state, such as INVISIBLE, becomes
                // GONE.
                if (controller.activity.findViewById(R.id.video_txt_info).getVisibility()
                        == View.GONE) {
                    controller.activity.findViewById(R.id.video_txt_info).setVisibility(View.VISIBLE);
                } else {
                    controller.activity.findViewById(R.id.video_txt_info).setVisibility(View.GONE);
                }
            }
        });
    }
}
