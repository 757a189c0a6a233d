/*
 * Loads the text file at the "filePath" extra into an editable field as UTF-8, and on save writes
 * the whole field back over the file. A successful save finishes with RESULT_OK; a failed one
 * keeps the screen open with the text intact.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shows the hidden text file named by the extra "filePath" for editing. Save writes it back and
 * returns RESULT_OK, so the vault list reloads.
 */
public class ViewNoteActivity extends Activity implements View.OnClickListener {

    EditText noteText;
    File noteFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_note);
        noteFile = new File(getIntent().getStringExtra("filePath"));
        ((TextView) findViewById(R.id.tv_name)).setText(noteFile.getName());
        noteText = (EditText) findViewById(R.id.et_note);
        findViewById(R.id.btn_save).setOnClickListener(this);
        // A read failure is ignored and leaves the field as the layout set it.
        try {
            noteText.setText(FileUtils.readFileToString(noteFile, "UTF-8"));
        } catch (IOException e) {
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // writeStringToFile replaces the file's whole content; it does not append.
            FileUtils.writeStringToFile(noteFile, noteText.getText().toString(), "UTF-8");
            Toast.makeText(this, getString(R.string.vault_note_saved), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.vault_note_not_saved), Toast.LENGTH_LONG).show();
        }
    }
}
