/*
 * Builds a folder browsing dialog around a list view. createDialog inflates the layout, lets
 * FileSelectView fill and handle the list, and wires OK to hand the folder currently shown (mPath)
 * to the callback. FileSelectView keeps the shown folder and the adapter's rows. A folder click
 * lists that folder in the same dialog; a file click reports the file and dismisses the dialog.
 */
package com.telvivik.filepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.telvivik.exportmanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog that browses folders from a start path. It lists the root and parent entries, then the
 * sub-folders and the files whose suffix is in the filter, case as written (".csv;" style, ";"
 * separated). A file click hands its path to the callback, OK hands back the folder shown, Cancel
 * only closes.
 */
public class OpenFileDialog {

	/**
	 * Path of the root row and also the key of its icon in the images map. It is a public mutable
	 * static, so every dialog shares it.
	 */
	public static String sRoot = "/";

	private static final String KEY_IMG = "img";
	private static final String KEY_NAME = "name";
	private static final String KEY_PATH = "path";

	public static Dialog createDialog(int id, Context context, String title,
			final FileSelectCallback callback, String suffix,
			Map<String, Integer> images, String path) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_listview, null);
		final FileSelectView fileView = new FileSelectView(context,
				(ListView) view.findViewById(R.id.dialog_listview), callback,
				suffix, images);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.file_brower_dialog_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								callback.onFileSelected(fileView.mPath);
							}
						})
				.setNegativeButton(R.string.file_brower_dialog_cancel, null)
				.create();
		// The view needs the dialog to dismiss it after a file click, so it is set before the
		// first listing.
		fileView.mDialog = dialog;
		fileView.refresh(path);
		return dialog;
	}

	private static class FileSelectView implements
			AdapterView.OnItemClickListener {
		private Context mContext;
		private FileSelectCallback mCallback;
		private List<String> mSuffixes;
		/**
		 * Icon ids by key: sRoot for the root row, ".." for the parent row, "." for folders, a
		 * suffix without its dot for files, and "" for files whose suffix has no entry.
		 */
		private Map<String, Integer> mImages;
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private SimpleAdapter mAdapter;
		private Dialog mDialog;
		private String mPath;

		FileSelectView(Context context, ListView listView,
				FileSelectCallback callback, String suffix,
				Map<String, Integer> images) {
			mContext = context;
			mCallback = callback;
			mImages = images;
			// Example: ".csv;.vcf" gives the two suffixes. An empty filter string splits to one
			// empty part, and removing it leaves the list empty, which refresh reads as showing
			// every file.
			mSuffixes = new ArrayList<String>(Arrays.asList(suffix.split(";")));
			mSuffixes.remove("");
			mAdapter = new SimpleAdapter(context, mList,
					R.layout.filedialogitem, new String[] { KEY_IMG, KEY_NAME,
							KEY_PATH }, new int[] { R.id.filedialogitem_img,
							R.id.filedialogitem_name, R.id.filedialogitem_path });
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
		}

		/**
		 * Shows the folder, or toasts and keeps the current one when it can't be listed.
		 */
		private void refresh(String path) {
			// listFiles gives null when the path is not a folder that can be listed.
			File[] files = new File(path).listFiles();
			if (files == null) {
				Toast.makeText(mContext, R.string.file_select_access_error,
						Toast.LENGTH_SHORT).show();
				// Only the first listing, with mPath still null, goes on to show an empty folder
				// under the path, so the dialog always has its root and parent rows.
				if (mPath != null) {
					return;
				}
				files = new File[0];
			}
			mPath = path;
			// Sorted by path. Folders go straight into mList while files collect in fileItems and
			// are appended after, so all folders come before all files.
			Arrays.sort(files);
			mList.clear();
			String parent = new File(path).getParent();
			addItem(mList, mImages.get(sRoot),
					mContext.getString(R.string.file_dialog_root), sRoot);
			// The parent row points at the root when the path has no parent, as for "/".
			addItem(mList, mImages.get(".."), "..", parent == null ? sRoot
					: parent);
			List<Map<String, Object>> fileItems = new ArrayList<Map<String, Object>>();
			for (File file : files) {
				if (file.isDirectory()) {
					addItem(mList, mImages.get("."), file.getName(),
							file.getPath());
				} else {
					String suffix = getSuffix(file.getName());
					// The suffix is matched with its dot restored and its case kept. With the
					// filter ".csv", "a.csv" is listed but "a.CSV" is not, and a name without a
					// dot is checked as ".".
					if (mSuffixes.isEmpty() || mSuffixes.contains("." + suffix)) {
						Integer image = mImages.get(suffix);
						addItem(fileItems, image != null ? image : mImages.get(""),
								file.getName(), file.getPath());
					}
				}
			}
			mList.addAll(fileItems);
			mAdapter.notifyDataSetChanged();
		}

		private static void addItem(List<Map<String, Object>> list,
				Integer image, String name, String path) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(KEY_IMG, image);
			item.put(KEY_NAME, name);
			item.put(KEY_PATH, path);
			list.add(item);
		}

		private static String getSuffix(String name) {
			int dot = name.lastIndexOf('.');
			return dot < 0 ? "" : name.substring(dot + 1);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The root and parent rows hold folder paths too, so clicking them lists that folder
			// like any other.
			String path = (String) mList.get(position).get(KEY_PATH);
			if (new File(path).isDirectory()) {
				refresh(path);
			} else {
				mCallback.onFileSelected(path);
				mDialog.dismiss();
			}
		}
	}
}
