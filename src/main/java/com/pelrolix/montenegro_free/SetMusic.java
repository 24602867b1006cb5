/*
 * Shows the device's audio files, sorted by display name, in a list backed by one cursor that
 * stays open for the activity's lifetime. Tapping a row asks for confirmation. saveSelectedMusic
 * then writes the file path as text to Settings.songFileName, shows a tip and finishes with
 * RESULT_OK. The help dialog restarts the activity and forwards the result. onActivityResult
 * resolves a URI returned under request 1 to a path and saves it the same way.
 */
package com.pelrolix.montenegro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStreamWriter;

public class SetMusic extends Activity {
	ListView listView;
	/**
	 * Opened in loadMusicList and closed in onDestroy. The adapter and the click listener both
	 * move its position, so each reads only right after its own moveToPosition.
	 */
	Cursor cursor;

	/**
	 * Fixed when the query runs; the list does not grow or shrink if media changes later.
	 */
	int musicCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setmusic);

		loadMusicList();

		Button searchbut = (Button) findViewById(R.id.search);
		searchbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFindMusicHelp();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}

	private void loadMusicList() {

		System.gc();

		String[] columns = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION };

		Uri baseUri;

		// From Android Q the external volume URI comes from getContentUri; earlier versions use
		// the fixed constant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			baseUri = MediaStore.Audio.Media
					.getContentUri(MediaStore.VOLUME_EXTERNAL);
		else
			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		cursor = getContentResolver().query(baseUri, columns, null, null,
				MediaStore.Audio.Media.DISPLAY_NAME);

		musicCount = cursor.getCount();
		Settings.log("total music file: " + musicCount);

		listView = (ListView) findViewById(android.R.id.list);

		MusicListAdapter adapter = new MusicListAdapter(
				getApplicationContext());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);

		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.release();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			System.gc();

			// A list position equals a cursor row, because the adapter shows rows in cursor order.
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			cursor.moveToPosition(position);

			final String selectedPath = cursor.getString(columnIndex);

			AlertDialog dialog = (new AlertDialog.Builder(SetMusic.this)
					).create();
			dialog.setMessage(SetMusic.this
					.getString(R.string.musicselect) + ": " + selectedPath + "?");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					SetMusic.this.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveSelectedMusic(selectedPath);
						}
					});

			// Cancel does nothing, so nothing is saved.
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					SetMusic.this.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
		}
	};

	/**
	 * MODE_PRIVATE replaces any earlier file content with this one path. Write errors are
	 * swallowed, so the tip dialog appears either way.
	 */
	private void saveSelectedMusic(String selectedPath) {
		Settings.log("Selected music file=" + selectedPath);

		OutputStreamWriter writer = null;

		try {
			writer = new OutputStreamWriter(
					openFileOutput(Settings.songFileName,
							Context.MODE_PRIVATE));
			writer.write(selectedPath);
		} catch (Exception e) {
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}

		AlertDialog dialog = (new AlertDialog.Builder(SetMusic.this)
				).create();
		dialog.setMessage(this.getString(R.string.musicplaytip));

		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				this.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The result is set before finish so that the caller receives it.
						setResult(RESULT_OK);
						finish();
					}
				});

		dialog.show();

	}

	public class MusicListAdapter extends BaseAdapter {

		private Context context;

		public MusicListAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return musicCount;
		}

		@Override
		public Object getItem(int item) {
			// Returns the position itself instead of row data.
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			System.gc();

			TextView textView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.simple_list_item_1,
						null);
				textView = (TextView) view.findViewById(android.R.id.text1);

			} else {
				textView = (TextView) view.findViewById(android.R.id.text1);
			}

			int titleColumnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
			int durationColumnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

			cursor.moveToPosition(position);

			String name = cursor.getString(titleColumnIndex);
			long duration = cursor.getLong(durationColumnIndex);
			// Converts milliseconds to m:ss; 185000 gives min 3 and sec 185 - 180 = 5, shown as
			// "3:05".
			int min = (int) (duration / 60000);
			int sec = (int) (duration / 1000 - min * 60);

			textView.setText(name + " - "
					+ String.format("%d:%02d", min, sec));
			// simple_list_item_1 is a single TextView, so the text view is the inflated row
			// itself.
			return textView;
		}

	}
	
	private void showFindMusicHelp(){
		AlertDialog dialog = ( new AlertDialog.Builder(SetMusic.this)
				).create();
		
		dialog.setTitle(R.string.findmusictitle);
		
		
		TextView tv = new TextView(this);
		SpannableString s = new SpannableString(
				this.getString(R.string.findmusichelp));
		Linkify.addLinks(s, Linkify.ALL);
		tv.setText(s);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		// This replaces the scrolling method set just above; LinkMovementMethod also scrolls and
		// makes the linkified text clickable.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv.setPadding(20, 20, 20, 20);
		tv.setVerticalScrollBarEnabled(true);

		ScrollView sv = new ScrollView(this);
		sv.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		dialog.setView(sv);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						this.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// OK restarts the activity with its own intent, which queries the
								// music list again; it starts before finish() so that the result is
								// handed on to the caller.
								Intent intent = getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);								
								startActivity(intent);
								finish();
							}
						});

		dialog.show();
		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		// Resolves the path like OptionActivity: the URI's own path if it names an existing file,
		// else the DATA column of the first row.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			Uri uri = resultIntent.getData();
			String path = uri.getPath();
			if (path == null
					|| !(new File(path).exists())) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, filePathColumn,
						null, null, null);
				cursor.moveToFirst();
				path = cursor.getString(cursor
						.getColumnIndex(filePathColumn[0]));
				cursor.close();
			}

			saveSelectedMusic(path);
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
}
