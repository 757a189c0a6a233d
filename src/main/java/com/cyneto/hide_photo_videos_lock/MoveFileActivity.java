/*
 * loadFolders reads the direct subfolders of the vault root into two parallel lists and installs a
 * fresh adapter. It runs again after a new folder is made. A tap compares the chosen folder with
 * the parent of the first file only, then renames each file into it and finishes.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import chooser.FolderChooserAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the folders of the vault (getFilesDir()/locker1762) and moves the files of the extra
 * "filePaths" into the one picked, returning RESULT_OK. The folder they are already in is
 * refused with a message. The new-folder button makes another folder in the vault.
 */
public class MoveFileActivity extends Activity implements AdapterView.OnItemClickListener {

    ArrayList<String> filePaths;
    ArrayList<String> labels = new ArrayList<String>();
    ArrayList<String> paths = new ArrayList<String>();
    ListView folderList;
    File vaultRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_file);
        filePaths = getIntent().getStringArrayListExtra("filePaths");
        vaultRoot = new File(getFilesDir() + "/locker1762");
        folderList = (ListView) findViewById(R.id.lv_folders);
        folderList.setOnItemClickListener(this);
        findViewById(R.id.btn_new_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog();
            }
        });
        loadFolders();
    }

    private void loadFolders() {
        labels.clear();
        paths.clear();
        // listFiles returns null when the root is missing or unreadable, which leaves the list
        // empty.
        File[] dirs = vaultRoot.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Only directories are offered; plain files in the root are skipped.
                if (dir.isDirectory()) {
                    labels.add(dir.getName());
                    paths.add(dir.getAbsolutePath());
                }
            }
        }
        // A new adapter is set each time, after the lists are cleared and refilled.
        folderList.setAdapter(new FolderChooserAdapter(labels, paths, this));
    }

    private void showNewFolderDialog() {
        final EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.vault_folder_name);
        new AlertDialog.Builder(this).setTitle(R.string.vault_new_folder).setView(nameInput)
                .setPositiveButton(R.string.vault_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString().trim();
                        // A blank name is ignored and the dialog just closes.
                        if (name.length() > 0) {
                            // mkdirs also creates nested folders if the name holds slashes, and
                            // leaves an existing folder as it is.
                            new File(vaultRoot, name).mkdirs();
                            loadFolders();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File target = new File(paths.get(position));
        // Only the first file's parent is compared, so every file is taken to share that folder.
        if (target.getAbsolutePath().equals(new File(filePaths.get(0)).getParent())) {
            Toast.makeText(this, getString(R.string.vault_same_folder), Toast.LENGTH_LONG).show();
            return;
        }
        for (String path : filePaths) {
            File file = new File(path);
            // renameTo's result is not checked, so RESULT_OK is returned whatever happened to each
            // file.
            file.renameTo(new File(target, file.getName()));
        }
        setResult(RESULT_OK);
        finish();
    }
}
