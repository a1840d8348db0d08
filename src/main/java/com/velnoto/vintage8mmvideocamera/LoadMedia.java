/*
 * Loads a thumbnail for one saved file in the background and shows it in an ImageView. The caller
 * sets previewPath, both views and last before executing. doInBackground looks the file up in
 * MediaStore by its full path under Commons.mediaDirectory, retrying up to 10 times, and
 * onPostExecute displays any thumbnail found.
 */
package com.velnoto.vintage8mmvideocamera;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.View;
import android.widget.ImageView;

import com.velnoto.common.Commons;

public class LoadMedia extends AsyncTask<Void, Void, Void> {
	
	String previewPath;
	ImageView previewImageView, previewPlayView;
	
	boolean isLoaded, isVideo, last;
	Bitmap previewImage;
	
	@Override
	protected Void doInBackground(Void... arg0) {
		previewImage = null;
		isVideo = false;
		isLoaded = false;
		
		// Only paths containing vintage_ are looked up; null or any other path returns at once
		// with no image.
		if(previewPath == null || !previewPath.contains("vintage_"))
			return null;
			
		// Each failed attempt sleeps 500 ms, so a file that is never found costs about 5 seconds;
		// a path with neither .jpg nor .mp4 still waits through all ten sleeps.
		for(int i = 0; i < 10; i++){
			if(previewPath.contains(".jpg")){
				isVideo = false;
				Cursor cursor = Commons.mainActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[] {Commons.mediaDirectory.getAbsolutePath() + "/" + previewPath}, null);
					
				// Find the position of the media
				int mediaID = -1; // -1 indicates not found
				if(cursor != null && cursor.moveToFirst()){
					mediaID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				} else {
					System.out.println("We found nothing");
				}
	
				if(mediaID > -1){
					previewImage = MediaStore.Images.Thumbnails.getThumbnail(Commons.mainActivity.getContentResolver(), mediaID, MediaStore.Images.Thumbnails.MINI_KIND, null);
					if(previewImage != null){
						isLoaded = true;
						cursor.close();
						return null;
					} else
						System.out.println("previewBitmap is null");
				} else
					System.out.println("No media ID found");
				if(cursor != null)
					cursor.close();
			} else if(previewPath.contains(".mp4")){
				isVideo = true;
				// This query uses LIKE, so _ and % in the path act as wildcards (the underscore in
				// vintage_ matches any character), while the image query uses exact equality.
				Cursor cursor = Commons.mainActivity.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] {Video.Media._ID}, Video.Media.DATA + " like ? ", new String[] {Commons.mediaDirectory.getAbsolutePath() + "/" + previewPath}, null);
						
				// Find the position of the media
				int mediaID = -1; // -1 indicates not found
				if(cursor != null && cursor.moveToFirst()){
					mediaID = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
				} else {
					System.out.println("We found nothing");
				}

				if(mediaID > -1){
					previewImage = Video.Thumbnails.getThumbnail(Commons.mainActivity.getContentResolver(), mediaID, Video.Thumbnails.MINI_KIND, null);
					if(previewImage != null){
						isLoaded = true;
						cursor.close();
						return null;
					} else
						System.out.println("previewBitmap is null");
				} else
					System.out.println("No media ID found");
				if(cursor != null)
					cursor.close();
			}
			
			// An interrupted sleep becomes a RuntimeException that ends the task with an error.
			try {
				Thread.sleep(500);
			} catch (Exception e){
				throw new RuntimeException("Cannot sleep");			
			}
		}
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
    	// Only the task flagged last hides the loading view. When no thumbnail was found both
    	// views stay as they were, so a play icon shown earlier remains visible.
    	if(last)
			Views.showLoading(false);
		if(previewImage != null){
			previewImageView.setImageBitmap(previewImage);
			if(isVideo)
				previewPlayView.setVisibility(View.VISIBLE);
		}
    }
}
