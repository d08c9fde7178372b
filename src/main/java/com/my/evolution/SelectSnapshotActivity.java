/*
 * Builds one list row per snapshot in the intent's list, with the description above the
 * last-modified time in the device's date format. The tapped row's position indexes straight into
 * that same list, so rows and snapshots stay in step. Backing out sets no result, so the caller
 * gets the default cancel code and no extras.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the conflicting snapshots for the user to pick one, and returns the pick with the conflict
 * id and retry count it was given.
 */
public class SelectSnapshotActivity extends Activity {
    private ArrayList<SnapshotMetadata> mSnapshots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_snapshot);

        mSnapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        ArrayList<String> items = new ArrayList<String>();
        for (SnapshotMetadata meta : mSnapshots) {
            // The timestamp is in milliseconds, as Date expects; each row shows two lines.
            items.add(meta.getDescription() + "\n"
                    + DateFormat.getDateTimeInstance().format(new Date(meta.getLastModifiedTimestamp())));
        }
        ListView list = (ListView) findViewById(R.id.snapshotList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("snapshotmeta", mSnapshots.get(position));
                result.putExtra("conflictId", getIntent().getStringExtra("conflictId"));
                // Defaults to 0 when the launching intent set no count.
                result.putExtra("retrycount", getIntent().getIntExtra("retrycount", 0));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
