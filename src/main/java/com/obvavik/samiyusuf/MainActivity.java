/*
 * Builds its list once, at creation, from the package's own ActivityInfo entries. Each declared
 * activity other than this one is kept in screens, and its label in labels at the same index. A
 * tap uses the row position to pick the ActivityInfo and starts that class in this package by
 * name.
 */
package com.obvavik.samiyusuf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher, and the parent that every screen's Up returns to: it lists the other activities the
 * manifest declares by their label and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ActivityInfo> screens = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        try {
            // GET_ACTIVITIES is needed for the activities array to be filled.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Skips this activity by comparing class names, so the launcher never lists
                // itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    labels.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e); // the app's own package is always there
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes screens directly because both lists were filled in the same
                // step; setClassName with this context targets this app's package.
                startActivity(new Intent().setClassName(MainActivity.this, screens.get(position).name));
            }
        });
        setContentView(list);
    }
}
