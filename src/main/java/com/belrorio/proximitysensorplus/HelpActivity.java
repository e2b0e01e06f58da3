/*
 * Shows a help screen whose title and text come from the starting intent's extras, with two
 * buttons. Each button opens one of two links, also taken from the extras, through
 * Globals.startExternalActivity with ACTION_VIEW. That helper shows an error toast if no app can
 * open the link.
 */
package com.belrorio.proximitysensorplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.proximitysensorplus.util.Globals;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both links are read from the extras in onCreate and only used later by onClick.
     */
    private String troubleshootingLink;
    private String tutorialsPlaylistLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        //bundle params
        Bundle bundle = getIntent().getExtras();
        setTitle(bundle.getString("HELP_TITLE"));
        ((TextView) findViewById(R.id.tHelpDetail)).setText(bundle.getString("HELP_DETAIL"));
        troubleshootingLink = bundle.getString("HELP_TROUBLESHOOTING_LINK");
        tutorialsPlaylistLink = bundle.getString("HELP_TUTORIALS_PLAYLIST_LINK");

        findViewById(R.id.bTroubleshooting).setOnClickListener(this);
        findViewById(R.id.bTutorials).setOnClickListener(this);
    }

    //events
    @Override
    public void onClick(View view) {
        // Any clicked view other than the troubleshooting button opens the tutorials link.
        String link = view.getId() == R.id.bTroubleshooting ? troubleshootingLink : tutorialsPlaylistLink;
        Globals.startExternalActivity(link, Intent.ACTION_VIEW, this);
    }

}
