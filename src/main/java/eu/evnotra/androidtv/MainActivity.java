package eu.evnotra.androidtv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaradex.androidtv.VideoFragment;

import org.apache.cordova.CordovaActivity;

/**
 * Loads the launch page and puts the plugin's VideoFragment behind the transparent WebView, so the
 * page shows over the video.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        FrameLayout videoLayer = new FrameLayout(this);
        videoLayer.setId(View.generateViewId());
        ((ViewGroup) appView.getView().getParent()).addView(videoLayer, 0);
        appView.getView().setBackgroundColor(Color.TRANSPARENT);
        getFragmentManager().beginTransaction().add(videoLayer.getId(), new VideoFragment()).commit();
    }
}
