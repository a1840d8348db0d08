/*
 * Each chooseDirectory call lists one folder and builds a new AlertDialog for it. Moving to
 * another folder calls chooseDirectory again from a click handler, so each step opens a fresh
 * dialog rather than updating the old one. Only the context, the listener and the new-folder flag
 * are shared between these dialogs. askNewFolder leads back to a chooser whether OK or Cancel is
 * pressed: the new folder when mkdir succeeds, otherwise the folder it was opened from.
 */
package com.velnoto.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses folders one dialog at a time: the title is the folder shown, the list holds ".." (when
 * it has a parent) and its sub-folders. Tapping an entry reopens the dialog there, "Choose" hands
 * the folder shown to the listener, and "New folder" (when enabled) makes a sub-folder and opens
 * it.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		public void onChosenDir(String chosenDir);
	}

	private Context context;
	private ChosenDirectoryListener chosenDirectoryListener;
	/**
	 * Defaults to true, so the "New folder" button is shown unless setNewFolderEnabled(false) is
	 * called first.
	 */
	private boolean isNewFolderEnabled = true;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {

		this.context = context;
		this.chosenDirectoryListener = chosenDirectoryListener;
	}

	/**
	 * The flag is read only while a dialog is being built, so a change takes effect from the next
	 * dialog opened.
	 */
	public void setNewFolderEnabled(boolean isNewFolderEnabled) {

		this.isNewFolderEnabled = isNewFolderEnabled;
	}

	public void chooseDirectory(String dir) {

		final File directory = new File(dir);
		final List<String> entries = new ArrayList<String>();

		// listFiles returns null when the path does not exist or cannot be listed; the list then
		// holds at most "..".
		File[] children = directory.listFiles();
		if(children != null) {
			for(File child : children) {
				if(child.isDirectory()) {
					entries.add(child.getName());
				}
			}
		}
		// The sort runs before ".." is inserted, so ".." always stays first. String order is
		// case-sensitive: "Zoo" sorts before "apple".
		Collections.sort(entries);

		// A filesystem root has no parent, so no ".." is offered there.
		if(directory.getParentFile() != null) {
			entries.add(0, "..");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(directory.getAbsolutePath());
		// The handler indexes the same entries list the item array was copied from, so position
		// which maps to the entry shown.
		builder.setItems(entries.toArray(new CharSequence[entries.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(entries.get(which).equals("..")) {
					chooseDirectory(directory.getParentFile().getAbsolutePath());
				}
				else {
					chooseDirectory(new File(directory, entries.get(which)).getAbsolutePath());
				}
			}
		});
		builder.setPositiveButton("Choose", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener receives the folder whose dialog is showing, not a folder picked
				// from its list.
				chosenDirectoryListener.onChosenDir(directory.getAbsolutePath());
			}
		});
		// Cancel only dismisses the dialog and never calls the listener.
		builder.setNegativeButton("Cancel", null);

		if(isNewFolderEnabled) {
			builder.setNeutralButton("New folder", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					askNewFolder(directory);
				}
			});
		}

		builder.show();
	}

	private void askNewFolder(final File directory) {

		final EditText input = new EditText(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("New folder name");
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mkdir creates a single level and returns false if the folder already exists or
				// cannot be made. Typing an existing name therefore shows the toast and reopens
				// the parent.
				File newFolder = new File(directory, input.getText().toString());

				if(newFolder.mkdir()) {
					chooseDirectory(newFolder.getAbsolutePath());
				}
				else {
					Toast.makeText(context, "Failed to create '" + input.getText() + "'", Toast.LENGTH_SHORT).show();
					chooseDirectory(directory.getAbsolutePath());
				}
			}
		});
		// Cancel reopens the chooser at the same folder, so the user keeps browsing instead of
		// losing the dialog.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				chooseDirectory(directory.getAbsolutePath());
			}
		});
		builder.show();
	}
}
