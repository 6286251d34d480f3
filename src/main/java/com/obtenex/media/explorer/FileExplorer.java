/*
 * Shows the folders and files under the app's root folder as a list and lets the user browse
 * through them. Choosing a file returns its path to the caller under "document_path". getDir
 * rebuilds two lists in the same order, cells for display and pathArray for paths, so a clicked
 * row's index finds its path. Below the root, two extra rows come first: one jumps back to the
 * root and one goes to the parent folder.
 */
package com.obtenex.media.explorer;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file explorer.
 */
public class FileExplorer extends ListActivity {
	private final String TAG = "FileExplorer";
	/**
	 * isImage compares against these without regard to case, so "PNG" and "png" both match.
	 */
	private final String[] imageFileExtensions = new String[] {"jpg", "jpeg", "png", "bmp", "gif"};
	private TextView currentPath;
	private String rootPath;
	/**
	 * Same order and length as cells, so row i of the list opens pathArray.get(i).
	 */
	private List<String> pathArray;
	private ExplorerAdapter explorerAdapter;
	private ArrayList<ExplorerCell> cells;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);
		currentPath = findViewById(R.id.current_path);
		cells = new ArrayList<>();
		explorerAdapter = new ExplorerAdapter(this, cells);
		rootPath = AppFolders.getInstance().ROOT_DIR;
		// Must run after cells and explorerAdapter are set, because getDir clears both first.
		getDir(rootPath);
	}

	private void getDir(String dirPath) {
		cells.clear();
		explorerAdapter.clear();
		explorerAdapter.notifyDataSetChanged();
		
		currentPath.setText(String.format(getString(R.string.file_explorer_location), dirPath));

		pathArray = new ArrayList<>();
		File f = new File(dirPath);
		// Hidden and unreadable entries are left out, so they get no row and no path.
		File[] dirs = f.listFiles(candidate -> {
			return !candidate.isHidden() && candidate.canRead();
		});
		// A folder that cannot be listed shows no entries.
		if (dirs == null) {
			dirs = new File[0];
		}

		// Both extra rows are added to cells and pathArray together, so row indexes stay aligned
		// with paths.
		if (!dirPath.equals(rootPath)) {
			// root directory
			cells.add(new ExplorerCell(rootPath, "", "folder"));
			pathArray.add(rootPath);
			
			// parent directory
			cells.add(new ExplorerCell("../", "", "folder"));
			pathArray.add(f.getParent());
		}

		for (File file : dirs) {
			// Add paths to the array
			pathArray.add(file.getPath());
			
			// Determine cell type
			if (file.isDirectory()) {
				cells.add(new ExplorerCell(file.getName() + "/",
						getString(R.string.file_explorer_folder), "folder"));
			} else {
				String path = file.getPath();
				// Integer division by 1000: 2500 bytes shows as 2 KB, and anything under 1000
				// bytes shows as 0 KB.
				long fileSize = Utilities.getFileSize(path) / 1000;
				// The cell's third value is the file path for images and "document" for every
				// other file.
				if (!isImage(path)) {
					path = "document";
				}
				cells.add(new ExplorerCell(file.getName(), fileSize + " KB", path));
			}
		}

		explorerAdapter = new ExplorerAdapter(this, cells);
		setListAdapter(explorerAdapter);
	}
	
	private boolean isImage(String path) {
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole path
		// is compared and "notes" matches nothing.
		String pathExt = path.substring(path.lastIndexOf(".") + 1, path.length());
		for (String extension : imageFileExtensions) {
			if (pathExt.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int selIndex, long id) {
		// targetFile is the selection made by the user
		File targetFile = new File(pathArray.get(selIndex));

		if (targetFile.isDirectory()) {
			// An unreadable folder opens a dialog whose OK button only closes it, and the listing
			// stays as it was.
			if(targetFile.canRead()) {
				// go to the target directory for deeper navigation
				getDir(pathArray.get(selIndex));
			} else {
				new MaterialAlertDialogBuilder(this)
						.setIcon(R.drawable.ic_action_warning)
						.setTitle(String.format(getString(R.string.file_explorer_cant_be_read), targetFile.getName()))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		} else {
			// return the selected file to the caller
			Intent intent = new Intent();
			intent.putExtra("document_path", targetFile.getPath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, and the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
