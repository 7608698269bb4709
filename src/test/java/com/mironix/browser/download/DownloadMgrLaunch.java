package com.mironix.browser.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jesgoo.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the download manager the way a browser's download link does, with -Durl and
 * -DcontentLength, or plainly without them, and prints what the screen shows. No test: mvn test
 * skips it unless named with -Dtest=DownloadMgrLaunch.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMgrLaunch {

    @Test
    public void launch() throws Exception {
        // Without -DcontentLength the size is -1, as when the intent has none.
        DownloadMgrActivity activity = DownloadMgrActivityTest.launch(
                System.getProperty("url"), Long.getLong("contentLength", -1)).get();
        // A row is done when its button offers resume or remove.
        DownloadMgrActivityTest.idleUntil(() -> {
            for (int i = 0; i < DownloadMgrActivityTest.rowCount(activity); i++) {
                int button = DownloadMgrActivityTest.button(DownloadMgrActivityTest.row(activity, i));
                if (button != R.drawable.mgr_redownload_icon && button != R.drawable.mgr_remove) {
                    return false;
                }
            }
            return true;
        }, 60000);

        System.out.println(((TextView) activity.findViewById(R.id.usageInfo)).getText());
        for (int i = 0; i < DownloadMgrActivityTest.rowCount(activity); i++) {
            DownloadMgrActivity.ViewHolder row = DownloadMgrActivityTest.row(activity, i);
            System.out.println(row.fileName.getText() + "  " + row.sizeInfo.getText()
                    + (DownloadMgrActivityTest.button(row) == R.drawable.mgr_remove ? "  finished" : "  paused"));
        }
        // Set only when a download finished in this run and its file was handed to the system.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (opened != null) {
            System.out.println("opened: " + opened.getData() + " " + opened.getType());
        }
    }
}
