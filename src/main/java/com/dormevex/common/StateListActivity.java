/*
 * Builds one row per slot id for the ROM named by the "path" extra, showing a thumbnail and the
 * state file's date, and finishes with RESULT_OK carrying the tapped id and its display name.
 * Unless the "save" extra is true, id -1 comes first and maps to the backup state and screenshot
 * paths, while ids 0 to 9 map to the numbered slot files. The ids list drives both the rows, built
 * on demand in getView, and the click lookup by position.
 */
package com.dormevex.common;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.visualboy.advanced.nes.emulator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the state slots of a ROM with their thumbnail and time, and returns the chosen one as
 * "state_id" and "state_name". For loading, the auto-save from the session's start (id -1) is
 * listed too.
 */
public class StateListActivity extends ListActivity {

    private static final int SLOT_COUNT = 10;
    private static final int AUTO_SAVE_ID = -1;

    private final ArrayList<Integer> ids = new ArrayList<Integer>();
    private String romPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        romPath = getIntent().getStringExtra("path");
        if (!getIntent().getBooleanExtra("save", false)) {
            ids.add(AUTO_SAVE_ID);
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            ids.add(i);
        }
        // Layout resource 0 is never inflated, because the overridden getView builds every row
        // itself and ignores convertView.
        setListAdapter(new ArrayAdapter<Integer>(this, 0, ids) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getSlotView(ids.get(position));
            }
        });
    }

    private String getSlotName(int id) {
        if (id == AUTO_SAVE_ID) {
            return getString(R.string.title_state_auto);
        }
        // Names are one-based: id 0 has its own title string, and id 4 is formatted as slot 5.
        return id == 0 ? getString(R.string.title_state_slot1) : getString(R.string.title_format_state_slot, id + 1);
    }

    private View getSlotView(int id) {
        File state = new File(id == AUTO_SAVE_ID ? SaveStatePaths.getBackupStatePath(romPath)
                : SaveStatePaths.getStatePath(romPath, id));
        String thumbnail = id == AUTO_SAVE_ID ? SaveStatePaths.getBackupScreenshotPath(romPath)
                : SaveStatePaths.getScreenshotPath(romPath, id);
        // 64 dp in pixels, so at density 2.0 the thumbnail box is 128 x 128.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The thumbnail is decoded only when the state file exists. A missing or unreadable jpg
        // makes decodeFile return null, and the image stays blank.
        if (state.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(thumbnail));
        }
        row.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(this);
        text.setTextSize(18);
        // The second line shows the state file's modification date and time in the user's locale
        // formats, or the empty-slot text.
        text.setText(getSlotName(id) + "\n" + (state.exists()
                ? DateFormat.getDateFormat(this).format(new Date(state.lastModified())) + " "
                        + DateFormat.getTimeFormat(this).format(new Date(state.lastModified()))
                : getString(R.string.title_state_empty)));
        row.addView(text);
        return row;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // position indexes ids directly, so with the auto entry present, position 0 returns -1 and
        // position 1 returns slot 0.
        data.putExtra("state_id", ids.get(position));
        data.putExtra("state_name", getSlotName(ids.get(position)));
        setResult(RESULT_OK, data);
        finish();
    }
}
