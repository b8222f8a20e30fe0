/*
 * Plays an audio or video file described in the ENTRYOPTIONS extra, a string of tagged values read
 * with AppUtils.getTagValue. Playback starts only when the "file" tag ends in one of four
 * extensions. The stream address is "filelink" when set, otherwise "link". Any other file leaves
 * an empty player on screen.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayerActivity extends Activity {

	String title = "";
	String options = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_player);
	    getActionBar().setDisplayHomeAsUpEnabled(true);

	    Intent msgIntent = getIntent();
        title = msgIntent.getStringExtra("ch.quanorex.android.iof.ENTRYTITLE");
        setTitle(title);
		options = msgIntent.getStringExtra("ch.quanorex.android.iof.ENTRYOPTIONS");
		// The extension check is case-sensitive, so "clip.MP4" does not start playback.
		if (!AppUtils.getTagValue(options,"file").equals("") &&
				(AppUtils.getTagValue(options,"file").endsWith(".mp3") ||
						 AppUtils.getTagValue(options,"file").endsWith(".m4a") ||
						 AppUtils.getTagValue(options,"file").endsWith(".mp4") ||
						 AppUtils.getTagValue(options,"file").endsWith(".m4v")
				)
			) {

			VideoView videoView = findViewById(R.id.videoView);
			// The controller is anchored to the video view and bound to it as its media player,
			// which provides the play and seek controls.
			MediaController mc = new MediaController(this);
            mc.setAnchorView(videoView);
			mc.setMediaPlayer(videoView);

            Uri video = null;
            // "filelink" wins over "link". For example, options holding both tags play the
            // filelink address.
            if (!AppUtils.getTagValue(options,"filelink").equals("")) video = Uri.parse(AppUtils.getTagValue(options,"filelink"));
            else video = Uri.parse(AppUtils.getTagValue(options,"link"));

			videoView.setMediaController(mc);
			videoView.setVideoURI(video);
			// start() is called right after setting the URI. VideoView waits until the media is
			// prepared before it actually plays.
			videoView.start();

		}
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
        }
    	return super.onOptionsItemSelected(item);
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

}
