/*
 * Shows one media file as a pager page and offers actions on it. When the view is created, it
 * hands the preview path and two image views to a LoadMedia task and starts it. Tapping the page
 * opens an Actions dialog, but only once that task reports isLoaded. For View and Share, the file
 * name is first turned into a media store content URI by querying on its absolute path. Delete
 * removes the file and its store row, then rebuilds the shared ViewPager's MediaAdapter from the
 * vintage files left in the media directory.
 */
package com.velnoto.vintage8mmvideocamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnoto.common.Commons;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MediaFragment extends Fragment {

	/**
	 * Copied into the LoadMedia task in onCreateView, so whoever creates the fragment must set it
	 * before the view is built.
	 */
	boolean last;
	LoadMedia lmTask;
	/**
	 * Holds the result of the most recent media store lookup; the delete confirmation listener
	 * reads it later to remove the store row.
	 */
	Uri contentURI;
	/**
	 * File name relative to Commons.mediaDirectory; while it is null, taps on the page do nothing.
	 */
	String previewPath;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.media_fragment, container, false);

		// Every call to onCreateView makes a new task, and all of its inputs are assigned before
		// execute() so the task starts with them.
		lmTask = new LoadMedia();
		lmTask.last = last;
		lmTask.previewPlayView = (ImageView) v
				.findViewById(R.id.media_play_icon);
		lmTask.previewImageView = (ImageView) v
				.findViewById(R.id.media_image_preview);
		lmTask.previewPath = previewPath;
		lmTask.execute();

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (previewPath != null && lmTask.isLoaded) {
					AlertDialog.Builder mediaOptions = new AlertDialog.Builder(
							getActivity());
					mediaOptions.setTitle("Actions");
					mediaOptions.setItems(new CharSequence[] { "View", "Share",
							"Delete" }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Reset on each menu choice so a URI from an earlier choice is never
							// reused.
							contentURI = null;

							// look up the media store entry for the previewed file
							if (previewPath.contains(".jpg")) {
								// Asks for the _ID of rows whose DATA column matches the full
								// path. The first row's id is appended to the collection URI, so
								// id 42 becomes EXTERNAL_CONTENT_URI/42.
								Cursor cursor = Commons.mainActivity
										.getContentResolver()
										.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												new String[] { MediaStore.Images.Media._ID },

												MediaStore.Images.Media.DATA
														+ " like ? ",

												new String[] { Commons.mediaDirectory
														.getAbsolutePath()
														+ "/" + previewPath },
												null);
								// A null cursor or an empty result leaves contentURI null and
								// shows a toast.
								if (cursor != null && cursor.moveToFirst()) {
									int id = cursor
											.getInt(cursor
													.getColumnIndex(MediaStore.Images.Media._ID));

									contentURI = Uri
											.withAppendedPath(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													id + "");
								} else {
									Toast noMediaToast = Toast.makeText(
											Commons.mainActivity,
											"There was an error retrieving media.",
											Toast.LENGTH_SHORT);
									noMediaToast.show();
								}
								// The cursor is closed whether or not a row was found.
								if (cursor != null) {
									cursor.close();
								}
							} else if (previewPath.contains(".mp4")) {
								// Same lookup as the image branch, but against the video
								// collection.
								Cursor cursor = Commons.mainActivity
										.getContentResolver()
										.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
												new String[] { MediaStore.Video.Media._ID },

												MediaStore.Video.Media.DATA
														+ " like ? ",

												new String[] { Commons.mediaDirectory
														.getAbsolutePath()
														+ "/" + previewPath },
												null);
								if (cursor != null && cursor.moveToFirst()) {
									int id = cursor
											.getInt(cursor
													.getColumnIndex(MediaStore.Video.Media._ID));
									contentURI = Uri
											.withAppendedPath(
													MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													id + "");
								} else {
									Toast noMediaToast = Toast.makeText(
											Commons.mainActivity,
											"There was an error retrieving media.",
											Toast.LENGTH_SHORT);
									noMediaToast.show();
								}
								if (cursor != null) {
									cursor.close();
								}
							}

							// Also catches paths that contain neither .jpg nor .mp4, since those
							// skip both queries. A failed query reaches this toast in addition to
							// its own.
							if (contentURI == null) {
								Toast noMediaToast = Toast.makeText(
										Commons.mainActivity,
										"There was an error retrieving media.",
										Toast.LENGTH_SHORT);
								noMediaToast.show();
							}

							// The index follows the item order above: 0 View, 1 Share, 2 Delete.
							// View and Share need the media store's URI; Delete goes on without it.
							if (which == 0 && contentURI != null) {
								Intent intent = new Intent();
								// The MIME type follows the file extension, so a .mp4 file opens
								// with video/mp4.
								intent.setAction(Intent.ACTION_VIEW);

								if (previewPath.contains(".jpg")) {
									intent.setDataAndType(contentURI,
											"image/jpeg");
								} else if (previewPath.contains(".mp4")) {
									intent.setDataAndType(contentURI,
											"video/mp4");
								}

								startActivity(intent);
							} else if (which == 1 && contentURI != null) {
								Intent intent = new Intent();
								// Sends the content URI as EXTRA_STREAM plus a text line, through
								// a chooser titled "Sharing options:".
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT,
										"Made With Android 8mm Vintage Video Camera App!");
								intent.putExtra(Intent.EXTRA_STREAM,
										contentURI);

								if (previewPath.contains(".jpg")) {
									intent.setType("image/jpeg");
								} else if (previewPath.contains(".mp4")) {
									intent.setType("video/mp4");
								}

								startActivity(Intent.createChooser(intent,
										"Sharing options:"));
							} else if (which == 2) {
								// The destructive steps run only after this second confirmation
								// dialog.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage("Are you sure you want to delete?")
										.setPositiveButton(
												"Delete",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														// Built from the same directory and name that the
														// lookup used, so the file and its store row refer
														// to the same media.
														File file = new File(
																Commons.mediaDirectory
																		.getAbsoluteFile()
																		+ "/"
																		+ previewPath);
														file.delete();

														// On z1Version builds, the thumbnail view is made
														// visible and Commons.setThumbnail(true) is called
														// after the delete.
														if (Commons.z1Version) {
															Views.z1Thumbnail
																	.setVisibility(View.VISIBLE);
															Commons.setThumbnail(true);
														}

														// The store row can only be removed when the earlier
														// lookup found it; otherwise only the file is
														// deleted.
														if (contentURI != null) {
															Commons.mainActivity
																	.getContentResolver()
																	.delete(contentURI,
																			null,
																			null);
														}

														// Re-reads the directory after the delete, so the
														// new page list leaves out the removed file.
														String[] children = Commons.mediaDirectory
																.list();

														ArrayList<String> verifiedChildren = new ArrayList<String>();

														// CASE 1 - NO PICTURES
														if (children.length < 1) {
															Toast noMediaToast = Toast
																	.makeText(
																			Commons.mainActivity,
																			"No Vintage media found.",
																			Toast.LENGTH_SHORT);
															noMediaToast
																	.show();

															ViewPager mediaPreview = (ViewPager) Views.mediaLayout
																	.findViewById(R.id.media_pager);
															mediaPreview
																	.setAdapter(null);

														}
														// CASE 2 - THERE ARE PICS
														else {
															// The loading indicator is hidden explicitly only on
															// the no-match path below.
															Views.showLoading(true);

															// Only names containing "vintage_" count as this
															// app's media; other files in the directory are
															// ignored.
															for (int i = 0; i < children.length; i++) {
																if (children[i]
																		.contains("vintage_"))
																	verifiedChildren
																			.add(children[i]);
															}

															if (verifiedChildren
																	.size() < 1) {
																Toast noMediaToast = Toast
																		.makeText(
																				Commons.mainActivity,
																				"No Vintage media found.",
																				Toast.LENGTH_SHORT);
																noMediaToast
																		.show();

																ViewPager mediaPreview = (ViewPager) Views.mediaLayout
																		.findViewById(R.id.media_pager);
																mediaPreview
																		.setAdapter(null);

																Views.showLoading(false);
															} else {

																// A new adapter replaces the old one, so the pager
																// drops pages for files that no longer exist.
																MediaAdapter mediaAdapter = new MediaAdapter(
																		Commons.mainActivity
																				.getSupportFragmentManager());

																ViewPager mediaPreview = (ViewPager) Views.mediaLayout
																		.findViewById(R.id.media_pager);

																mediaAdapter.previewPaths = new String[verifiedChildren
																		.size()];

																for (int i = 0; i < verifiedChildren
																		.size(); i++) {
																	mediaAdapter.previewPaths[i] = verifiedChildren
																			.get(i);
																}

																// oldest first, so the newest is the last page
																Arrays.sort(
																		mediaAdapter.previewPaths,
																		new Comparator<String>() {
																			@Override
																			public int compare(
																					String file1,
																					String file2) {
																				// Sorts ascending by modification time. For example,
																				// file1 at 1000 and file2 at 2000 compare as -1, so
																				// file1 comes first.
																				return Long.valueOf(
																						new File(
																								Commons.mediaDirectory
																										+ "/"
																										+ file1)
																								.lastModified())
																						.compareTo(Long
																								.valueOf(new File(
																										Commons.mediaDirectory
																												+ "/"
																												+ file2)
																										.lastModified()));
																			}
																		});

																mediaPreview
																		.setAdapter(mediaAdapter);
																// Jumps to the newest file. With three files left,
																// the pager opens at index 2.
																mediaPreview
																		.setCurrentItem(mediaAdapter.previewPaths.length - 1);
															}
														}
													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													// Does nothing; tapping the button simply closes the
													// dialog and leaves the file in place.
													public void onClick(
															DialogInterface dialog,
															int id) {
														// User cancelled the dialog
													}
												});
								// The dialog created here is discarded; show() builds and displays
								// its own dialog from the same builder.
								builder.create();
								builder.show();
							}
						}
					});
					mediaOptions.show();
				}
			}

		});

		return v;

	}
}
