package com.melvirio.os.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page console example, no test: starts MainActivity and plays the page's and the user's part
 * from the file named by -Dconsole.input, printing each reply envelope on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PageConsole {
  private HostPage page;
  /**
   * Count of page.replies already printed, so print never writes one twice.
   */
  private int printed;

  @Test public void run() throws Exception {
    page = HostPage.start();
    var posted = new HashSet<String>();
    for (var line : Files.readAllLines(Paths.get(System.getProperty("console.input")))) {
      line = line.trim();
      if (line.startsWith("{")) {
        // Kept so that wait can ask for each reply; a message without an id adds an empty string.
        posted.add(new JSONObject(line).optString("id"));
        page.post("https://localhost", true, line);
      } else if (line.startsWith("scan ") || line.equals("scan-cancel")) {
        var scan = shadowOf(page.activity).getNextStartedActivityForResult();
        if (scan == null) throw new IllegalStateException("No scan is pending.");
        // scan-cancel answers RESULT_CANCELED; for example, "scan ABC" answers RESULT_OK with ABC
        // as SCAN_RESULT.
        shadowOf(page.activity).receiveResult(scan.intent, line.equals("scan-cancel") ? Activity.RESULT_CANCELED
          : Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", line.substring(5)));
      } else if (line.equals("allow-installs")) {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
      } else if (line.equals("page")) {
        page.newPage();
        // Ids posted to the old page are forgotten, so wait never asks for them.
        posted.clear();
      } else if (line.equals("wait")) {
        for (var id : posted) page.reply(id);
        posted.clear();
      }
      HostPage.idle();
      print();
    }
    page.settle();
    print();
  }

  private void print() {
    while (printed < page.replies.size()) System.out.println(page.replies.get(printed++));
  }
}
