/*
 * Shows the cheats of the ROM named by the intent's "path" extra as a checkable list that is
 * backed directly by CheatManager's own list. A tap flips enabled, a long press asks before
 * removing, and the menu's single item opens a dialog for a code and a name. Every change goes
 * through saveCheats, which writes the cheat file and then sets the check marks again from the
 * list. The list is loaded with apply false, so nothing in this screen hands codes to the engine.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.visualboy.advanced.nes.emulator.R;

import java.io.IOException;

/**
 * The cheat list of a ROM: a tap switches a cheat on or off, a long press deletes it and the menu
 * adds one. Every change is kept at once.
 */
public class CheatListActivity extends ListActivity {

    /**
     * The adapter wraps this manager's list, so adds and removes appear once notifyDataSetChanged
     * runs.
     */
    private final CheatManager cheatManager = new CheatManager();
    private ArrayAdapter<CheatManager.Cheat> adapter = null;
    private String romPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        romPath = getIntent().getStringExtra("path");
        cheatManager.load(romPath, false);
        adapter = new ArrayAdapter<CheatManager.Cheat>(this,
                android.R.layout.simple_list_item_multiple_choice, cheatManager.getList());
        setListAdapter(adapter);
        // Multiple choice mode gives every row its own check mark; updateChecks sets these marks
        // from each cheat's enabled flag.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(position);
                // Returning true consumes the long press, so it does not also count as a tap that
                // would toggle the cheat.
                return true;
            }
        });
        updateChecks();
    }

    /**
     * Check marks are held by position, so they must be set again after a remove, because later
     * rows move up by one.
     */
    private void updateChecks() {
        adapter.notifyDataSetChanged();
        for (int i = 0; i < cheatManager.getCount(); i++) {
            getListView().setItemChecked(i, cheatManager.get(i).enabled);
        }
    }

    private void saveCheats() {
        try {
            cheatManager.save(romPath);
        } catch (IOException e) {
            // The list stays as shown; the next change tries again
        }
        // Runs even when writing fails, so the marks still show the list held in memory.
        updateChecks();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        CheatManager.Cheat cheat = cheatManager.get(position);
        // The list view's own toggle of the mark is overwritten by updateChecks inside saveCheats,
        // keeping the row in step with enabled.
        cheat.enabled = !cheat.enabled;
        saveCheats();
    }

    private void confirmDelete(final int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_cheat_delete)
                .setMessage(cheatManager.get(position).toString())
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is the one captured when the dialog opened.
                        cheatManager.remove(position);
                        saveCheats();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only item, so onOptionsItemSelected does not check which item was
        // picked.
        menu.add(0, 1, 0, R.string.menu_cheat_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final EditText code = new EditText(this);
        code.setHint(R.string.title_cheat_code);
        final EditText name = new EditText(this);
        name.setHint(R.string.title_cheat_name);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(code);
        fields.addView(name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_cheat_add)
                .setView(fields)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // add trims the code and returns false when it is empty, so nothing is
                        // written; tabs and newlines in the name become spaces, which keeps each
                        // cheat on one line of the file.
                        if (cheatManager.add(code.getText().toString(), name.getText().toString())) {
                            saveCheats();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
        return true;
    }
}
