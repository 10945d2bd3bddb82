/*
 * Shows the current station's name, description and long description, read from MainActivity's
 * static currentStation, along with the app's version name. It also offers buttons that close the
 * screen or open a fixed web page.
 */
package com.soltevex.hardataradio;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info);

        TextView title = this.findViewById(R.id.lblStationName);
        // currentStation always holds a Station, the fallback one until JSON is loaded, so these
        // texts are set even before any data arrives.
        title.setText(MainActivity.currentStation.name);

        TextView desc = this.findViewById(R.id.lblStationDesc);
        desc.setText(MainActivity.currentStation.desc);

        TextView longDesc = this.findViewById(R.id.lblStationLongDesc);
        longDesc.setText(MainActivity.currentStation.longDesc);

        try {
            // The app's own package is queried, so versionName comes from this app's build; it is
            // shown with a "v" prefix.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            TextView versionLabel = this.findViewById(R.id.lblVersion);
            versionLabel.setText("v" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void btnCloseClick(View view) {
        this.finish();
    }

    /**
     * Opens the page in whichever app handles ACTION_VIEW for web links.
     */
    public void imgSoltevexLogoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.station-software.example/radio")));
    }
}
