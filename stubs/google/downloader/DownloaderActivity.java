// Stand-in for the Google Play expansion-file downloader (a store service that can't be had
// here): it downloads nothing and returns to the launcher, which then finds the OBB still missing.
package google.downloader;

import android.app.Activity;
import android.os.Bundle;

public class DownloaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
