/*
 * Shows the device's images in a grid for multi-selection and uploads the chosen ones through the
 * shared Dashboard. onCreate sets up the global image loader, then init wires the grid, adapter
 * and OK button and fills the adapter from a MediaStore query. When a network is available, the OK
 * button starts ImportFotos and returns to MainActivity straight away, so the upload outlives this
 * screen. ImportFotos uploads each selected path in turn and then merges the refreshed photo list
 * into dash.listaFotos, while dash.fotosSubidas tracks whether uploads are still running.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity{

	private String TAG = "NewCopicloud";
	Handler handler;

	GridView gridGallery;
	CustomAdapterGallery adapter;
	private ImageLoader imageLoader;
	RelativeLayout btnGalleryOk;

	Dashboard dash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		// Dashboard
		dash = Dashboard.getInstance(GalleryActivity.this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		initImageLoader();
		init();

	}

	/**
	 * Configures the process-wide ImageLoader singleton with an unlimited disk cache in a hidden
	 * folder on external storage and a weak-reference memory cache; if any step throws, the error
	 * is only logged and imageLoader stays unset, and init then hands that same value to the
	 * adapter and scroll listener.
	 */
	private void initImageLoader() {
		try {
			String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
			new File(CACHE_DIR).mkdirs();
			File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
					getBaseContext())
					.defaultDisplayImageOptions(defaultOptions).discCache(
							new UnlimitedDiskCache(cacheDir))
					.memoryCache(new WeakMemoryCache());

			ImageLoaderConfiguration config = builder.build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		} catch (Exception e) {
			Log.d(TAG, "ERROR " + e);
		}
	}

	private void init() {
		handler = new Handler();
		gridGallery = (GridView) findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
		adapter = new CustomAdapterGallery(getApplicationContext(), imageLoader);
		// The two true flags pause image loading both while the grid is dragged and while it
		// flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				imageLoader, true, true);
		gridGallery.setOnScrollListener(listener);
		gridGallery.setOnItemClickListener(mItemMulClickListener);
		gridGallery.setAdapter(adapter);

		btnGalleryOk = (RelativeLayout) findViewById(R.id.btnGalleryOk);
		btnGalleryOk.setOnClickListener(mOkClickListener);


		// The thread only posts to the handler, which was created on the main thread, so the
		// MediaStore query and addAll both run on the main thread once that runnable is dequeued
		// after onCreate.
		new Thread() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						adapter.addAll(getGalleryPhotos());
					}
				});
			};
		}.start();

	}

	View.OnClickListener mOkClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			try{
				// With no network, checkNetworkStatus shows its own toast and the click does
				// nothing else.
				if(Internet.checkNetworkStatus(getApplication())) {

					try {

						// Send in background
						sendFotos();

						Toast.makeText(GalleryActivity.this, "Las fotos se estan subiendo..", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(GalleryActivity.this, MainActivity.class);
						// CLEAR_TOP removes any activities above an existing MainActivity, and the
						// "PHOTOS" action is what MainActivity receives for this return.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("PHOTOS");
						startActivity(intent);
					}
					catch (Exception e) {
						Log.d(TAG, "ERROR al crear el archivo " + e);
					}
				}
			} catch (Exception e2) {
				Log.d(TAG, "ERROR en runnable " + e2);
			}
		}
	};



	private void sendFotos() {
		new ImportFotos().execute();
	}

	/**
	 * Lists every image in external MediaStore storage ordered by _ID and keeps only its file
	 * path. An empty result gives an empty list, and an exception partway keeps the items read so
	 * far. managedQuery ties the cursor to this activity, which closes it, so it is not closed
	 * here.
	 */
	private ArrayList<CustomGalleryItem> getGalleryPhotos() {
		ArrayList<CustomGalleryItem> galleryList = new ArrayList<CustomGalleryItem>();

		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID } ;
			final String orderBy = MediaStore.Images.Media._ID;
			Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, orderBy);

			if (imagecursor != null && imagecursor.getCount() > 0) {
				while (imagecursor.moveToNext()) {
					CustomGalleryItem item = new CustomGalleryItem();

					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);

					galleryList.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return galleryList;
	}

	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view,
								int position, long id) {

			// The adapter toggles the tapped item, and notifyDataSetChanged redraws the grid so
			// the selection marks match.
			adapter.changeSelection(view, position);
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * Reuses the existing object for each entry whose id is already in dash.listaFotos and then
	 * replaces that list outright, so ids missing from the new list are dropped. Example: old [A1,
	 * B1] and new [B2, C2] give [B1, C2]. Called from the upload worker thread.
	 */
	public void mergePhotos(ArrayList<CopiPhoto> listaFotos) {

		// Conservar las fotos ya conocidas con el mismo id
		for(int i=0; i<listaFotos.size(); i++) {
			for (int j=0; j<dash.listaFotos.size(); j++) {

				if(listaFotos.get(i).id.equals(dash.listaFotos.get(j).id)) {
					listaFotos.set(i,dash.listaFotos.get(j));
				}
			}
		}

		dash.listaFotos = listaFotos;

	}

	/**
	 * doInBackground runs on the AsyncTask worker, starts one more thread and joins it, so
	 * onPostExecute fires only after every upload and the merge have finished or thrown.
	 */
	private class ImportFotos extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				// Subir todas las fotos
				if (Internet.checkNetworkStatus(getApplication())) {

					Thread t = new Thread(new Runnable() {

						public void run() {

							try {

								ArrayList<CustomGalleryItem> fotos_local = adapter.getSelected();

								// Subir todas las fotos
								String selectedImage[] = new String[fotos_local.size()];
								for (int i = 0; i<selectedImage.length; i++) {
									// Cleared on each iteration while uploads run; with nothing
									// selected the loop is skipped and the flag is never cleared
									// before onPostExecute sets it.
									dash.fotosSubidas = false;
									selectedImage[i] = fotos_local.get(i).sdcardPath;
									// Uploads run one after another in selection order, each
									// passing the path and an empty second argument.
									dash.uploadImage(selectedImage[i],"");

								}
								mergePhotos(dash.getPhotos(getApplicationContext()));

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					t.start();
					t.join();
				}
			} catch (Exception e2) {
				Log.d(TAG, "ERROR en runnable " + e2);
			}

			return null;
		}

		/**
		 * Runs on the main thread and sets fotosSubidas to true even when there was no network or
		 * an upload threw.
		 */
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);

			// Activar mensaje de fotos enviadas
			dash.fotosSubidas = true;

		}
	}

}
