/*
 * Shows a swipeable full-screen pager over a list of gallery items, where each page is either a
 * zoomable image loaded with Universal Image Loader or a looping video drawn on a TextureView
 * through one shared MediaPlayer. The host calls setData before the view is created; setupPager
 * then builds the inner adapter, opens at the given position and reports the selected item to the
 * PageListener, as onPageSelected and selectPosition do later. The adapter keeps weak references
 * to page views and a per-page PlaybackState, and a video starts only once its surface exists, the
 * player is prepared and its size is known. Fragment lifecycle calls pause, stop, resume and
 * release that player, and removeCurrentItem deletes from the shared list and rebuilds the pages.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysavan.android.gpulumera.base.TypefaceBaseFragment;
import com.cysavan.android.gpulumera.core.AppInitializer;
import com.cysavan.android.gpulumera.editor.EditFragment.ModeListener;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.ui.MediaInfoDialog;
import com.cysavan.android.gpulumera.ui.ViewPagerWithLock;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.util.ImageCleaner;
import com.elvaren.base.util.ViewUtils;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AlbumDetailFragment extends TypefaceBaseFragment {

	/**
	 * Index of the page in view; setData and selectPosition set it, and the adapter's
	 * setPrimaryItem keeps it in step as the user swipes, so deletion and the info dialog act on
	 * the visible page.
	 */
	private int currentPosition;
	private AlbumPagerAdapter adapter;

	/**
	 * Holds the caller's list itself, not a copy: deletions here and the clear in onDestroy change
	 * the list the caller passed to setData.
	 */
	private ArrayList<FlexibleItem> dataList;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private ViewPagerWithLock pager;
	/**
	 * Set by removeCurrentItem when the removed item was a video; the adapter consumes it when the
	 * surface of the page now at the active position appears, and starts playback there.
	 */
	private boolean deletedWasVideo;

	/**
	 * Root view from onCreateView; showView, hideWithAnimation and isBusy act on it, so they need
	 * onCreateView to have run.
	 */
	private View albumView;

	/**
	 * Loaded lazily on the first hide and reused, with its listener attached once.
	 */
	private Animation slideDownAnimation;
	private Animation.AnimationListener animationListener;

	private MediaInfoDialog infoDialog;

	private PageListener pageListener = null;
	private TapListener tapListener = null;

	/**
	 * Locks paging while the editing mode is entered and unlocks it on exit, so a swipe cannot
	 * change the page under an edit; the host obtains it through getControlListener.
	 */
	private ModeListener controlListener = new ModeListener() {
		@Override
		public void onEnter() {
			if (pager != null) {
				pager.lock();
			}
		}

		@Override
		public void onExit() {
			unlockPager();
		}

		private void unlockPager() {
			if (pager != null) {
				pager.unlock();
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.e("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();

		// Images are neither memory- nor disk-cached and are decoded at exact size in ARGB_8888
		// with EXIF orientation applied; an empty path or a failed load shows a transparent
		// drawable, and a loaded image fades in over 300 ms.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.transparent)
				.showImageOnFail(R.drawable.transparent).resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisc(false).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.e("");

		View view = inflater.inflate(R.layout.fragment_album_detail, container, false);

		// setupPager needs dataList and currentPosition already set through setData, or it builds
		// an empty pager and logs an error.
		setupPager(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.e("");
		// Makes the root view visible again, since a hide animation may have left it INVISIBLE.
		showView();
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.e("");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.e("");
		if (adapter != null) {
			adapter.resume();
		}
	}

	@Override
	public void onPause() {
		// The playing video is paused before the fragment pauses. This sets the paused flag, which is
		// what lets onResume start it again.
		if (adapter != null) {
			adapter.pause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Clearing the surface flag lets the next surface of the active page prepare a fresh
		// player; stop marks the player stopped so resume prepares it again before starting.
		if (adapter != null) {
			adapter.resetSurfaceFlag();
			adapter.stop();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.e("");
		if (adapter != null) {
			// Releases the player, clears per-page playback state and releases the cached page
			// views.
			adapter.releaseResources();
		}
		if (imageLoader != null && imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
		}

		// Empties the shared list object, which the caller that passed it to setData also sees.
		if (dataList != null) {
			dataList.clear();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.e("");
		ViewUtils.releaseView(albumView);
		ImageCleaner.clean();
		super.onDestroyView();
	}

	public void setPageListener(PageListener l) {
		pageListener = l;
	}

	public void setTapListener(TapListener l) {
		tapListener = l;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Becoming visible shows the root view at once; becoming hidden plays the slide-down
	 * animation, whose end sets the view INVISIBLE.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.e(hidden + " " + (AppConfig.editBitmap != null) + " " + (AppConfig.editBitmap != null && !AppConfig.editBitmap.isRecycled()));

		if (!hidden) {
			showView();
		} else {
			hideWithAnimation();
		}
	}

	/**
	 * Reports the item at position to the PageListener without moving the pager. An out-of-range
	 * position or an item that is not a GalleryItem is reported as an image with id -1, a null
	 * path and empty title and time. Here a duration of exactly -1 marks an image and any other
	 * value a video.
	 */
	public void dispatchItemSelected(int position) {
		int itemId = -1;
		String path = null;
		String title = "";
		String createdTime = "";
		boolean isImage = true;
		FlexibleItem item;
		if (dataList != null && position < dataList.size()) {
			item = dataList.get(position);
			if (item instanceof GalleryItem) {
				GalleryItem galleryItem = (GalleryItem) item;
				itemId = galleryItem.id;
				path = galleryItem.filePath;
				title = galleryItem.title;
				createdTime = galleryItem.dateAdded;
				isImage = (galleryItem.duration == -1L);
			}
		}
		if (pageListener != null) {
			pageListener.onItemSelected(isImage, itemId, title, path, createdTime, position);
		}
	}

	public void showView() {
		albumView.setVisibility(View.VISIBLE);
	}

	/**
	 * Without an attached activity nothing is built: pager and adapter stay null, and every method
	 * that checks them then does nothing.
	 */
	private void setupPager(final View view) {
		if (getActivity() == null) {
			Logger.e("start get acitivity is null");
			return;
		}
		Logger.e("start");
		albumView = view;

		pager = (ViewPagerWithLock) albumView.findViewById(R.id.pager);
		adapter = new AlbumPagerAdapter();
		// The adapter's active position starts at the opening page, so the first surface created
		// for that page is the one that prepares a player.
		adapter.setActivePosition(currentPosition);
		// Leaves a 10 px gap between neighbouring pages.
		pager.setPageMargin(10);
		pager.unlock();
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPosition);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int page) {
				Logger.e("" + page);
				int itemId = -1;
				String path = null;
				String title = "";
				String createdTime = "";
				FlexibleItem item;
				boolean isImage = true;
				if (dataList != null && page < dataList.size()) {
					item = dataList.get(page);
					if (item instanceof GalleryItem) {
						GalleryItem galleryItem = (GalleryItem) item;
						itemId = galleryItem.id;
						path = galleryItem.filePath;
						title = galleryItem.title;
						createdTime = galleryItem.dateAdded;
						isImage = (galleryItem.duration == -1L);
					}
				}
				if (!isImage && adapter != null) {
					// playVideo resets the current player and prepares a new one on this page's
					// surface.
					adapter.playVideo(page);
				}

				if (pageListener != null) {
					pageListener.onItemSelected(isImage, itemId, title, path, createdTime, page);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Reports the opening item once the pager is set up; currentPosition must be a valid index
		// into dataList here. In this check any duration not above -1 counts as an image.
		if (dataList != null) {
			String path = null;
			int id = -1;
			boolean isImage = true;
			FlexibleItem fItem = dataList.get(currentPosition);
			GalleryItem item;
			String title = "";
			String dateAdded = "";
			if (fItem instanceof GalleryItem) {
				item = (GalleryItem) fItem;
				isImage = !(item.duration > -1L);
				id = item.id;
				title = item.title;
				path = item.getPath();
				dateAdded = item.dateAdded;
			}

			if (pageListener != null) {
				pageListener.onItemSelected(isImage, id, title, path, dateAdded, currentPosition);
			}
			Logger.e("end");
		} else {
			Logger.e("Error : mDataList is null");
		}
	}

	/**
	 * Does nothing if the position is out of range or a dialog is already showing; otherwise a
	 * MediaInfoDialog opens for the current GalleryItem, flagged as video when its duration is
	 * above -1.
	 */
	public void showInfoDialog() {
		if (dataList == null || currentPosition >= dataList.size() || currentPosition < 0) {
			return;
		}

		if (infoDialog != null && infoDialog.isShowing()) {
			return;
		}

		FlexibleItem item = dataList.get(currentPosition);
		boolean isVideo;
		String path;
		if (item instanceof GalleryItem) {
			GalleryItem galleryItem = (GalleryItem) item;
			isVideo = galleryItem.duration > -1L;
			path = galleryItem.filePath;
			infoDialog = new MediaInfoDialog(getActivity(), path, isVideo);
			infoDialog.show();
		}
	}

	/**
	 * Must run before the view is created for the pager to open at position; the list is kept by
	 * reference.
	 */
	public void setData(ArrayList<FlexibleItem> data, int position) {
		this.dataList = data;
		this.currentPosition = position;
		Logger.e("" + currentPosition);
	}

	/**
	 * The view is made VISIBLE first so the slide-down plays even from a hidden state; the cached
	 * listener clears the animation and sets the view INVISIBLE when it ends, which is what makes
	 * isBusy false again.
	 */
	private void hideWithAnimation() {
		if (slideDownAnimation == null) {
			slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		}
		if (animationListener == null) {
			animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					albumView.clearAnimation();
					albumView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			};
			slideDownAnimation.setAnimationListener(animationListener);
		}

		albumView.setVisibility(View.VISIBLE);
		albumView.startAnimation(slideDownAnimation);
	}

	/**
	 * True while the hide animation runs.
	 */
	public boolean isBusy() {
		return albumView != null && albumView.getAnimation() != null && !albumView.getAnimation().hasEnded();
	}

	public boolean handleBackPressed() {
		close();
		return false;
	}

	/**
	 * Removes the item at currentPosition and returns it, or null when the list is null or empty.
	 * It first records in deletedWasVideo whether that item is a video, so that after the pages
	 * are rebuilt the item taking its slot starts playing once its surface is ready.
	 */
	public FlexibleItem removeCurrentItem() {
		if (dataList == null) {
			return null;
		}
		if (dataList.size() == 0) {
			return null;
		}
		deletedWasVideo = false;
		FlexibleItem item = dataList.get(currentPosition);
		if (item != null) {
			if (item instanceof GalleryItem) {
				GalleryItem galleryItem = (GalleryItem) item;
				if (galleryItem.duration > -1L) {
					deletedWasVideo = true;
				}
			}
		}
		deleteItem(currentPosition);

		return item;
	}

	/**
	 * Out-of-range positions are ignored. The page's view and playback state are released before
	 * removal, and notifyDataSetChanged then rebuilds every page because getItemPosition always
	 * answers POSITION_NONE.
	 */
	private void deleteItem(int position) {
		Logger.log("TAG", "!!! delete : " + position);
		if (position < 0 || position >= dataList.size() || dataList.size() < 1) {
			return;
		}

		if (adapter != null) {
			adapter.releaseItem(position);
		}
		// Removes currentPosition rather than position; removeCurrentItem passes currentPosition,
		// so both are the same on that path.
		dataList.remove(currentPosition);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void notifyDataChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public ArrayList<FlexibleItem> getDataList() {
		return this.dataList;
	}

	/**
	 * The previous list object is emptied in place before the field switches to the new one, so
	 * any other holder of the old list sees it empty.
	 */
	public void setDataList(ArrayList<FlexibleItem> dataList) {
		this.dataList.clear();
		this.dataList = null;
		this.dataList = dataList;
	}

	/**
	 * Returns the bitmap drawn in that page's image view, or null when there is no adapter, the
	 * page is not built, its view was collected, or it is a video page.
	 */
	public Bitmap getBitmapAt(int position) {
		if (adapter != null) {
			return adapter.getImageBitmap(position);
		}
		return null;
	}

	/**
	 * The pager's own current item is preferred; the stored field is used only while no pager
	 * exists.
	 */
	public int getCurrentPosition() {
		if (pager != null) {
			return pager.getCurrentItem();
		}
		return currentPosition;
	}

	/**
	 * Setting the adapter again makes the pager drop and recreate its pages before jumping. The
	 * field is not stored here; selectPosition does that.
	 */
	public void setCurrentPosition(int currentPosition) {
		if (pager != null && adapter != null) {
			pager.setAdapter(adapter);
			pager.setCurrentItem(currentPosition);
		}
	}

	/**
	 * Jumps to position and reports its item the same way setupPager does; position must index
	 * dataList.
	 */
	public void selectPosition(int position) {
		currentPosition = position;
		setCurrentPosition(position);

		if (dataList != null) {
			String path = null;
			int id = -1;
			boolean isImage = true;
			FlexibleItem fItem = dataList.get(currentPosition);
			GalleryItem item;
			String title = "";
			String dateAdded = "";
			if (fItem instanceof GalleryItem) {
				item = (GalleryItem) fItem;
				isImage = !(item.duration > -1L);
				id = item.id;
				title = item.title;
				path = item.getPath();
				dateAdded = item.dateAdded;
			}

			if (pageListener != null) {
				pageListener.onItemSelected(isImage, id, title, path, dateAdded, currentPosition);
			}
		} else {
			Logger.e("Error : mDataList is null");
		}
	}

	/**
	 * True only when the application is a BaseApplication reporting BACKGROUND; with no activity
	 * or another Application type it answers false. The surface and player callbacks use it to
	 * skip their work while in the background.
	 */
	private boolean isAppInBackground() {
		if (getActivity() != null) {
			Application application = getActivity().getApplication();
			if (application != null) {
				if (application instanceof BaseApplication) {
					BaseApplication app = (BaseApplication) application;
					BaseApplication.AppStatus type = app.getAppStatus();
					if (type != null && type == BaseApplication.AppStatus.BACKGROUND) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public ModeListener getControlListener() {
		return controlListener;
	}

	/**
	 * onItemSelected carries the selected item's details, with id -1 and a null path when it is
	 * not a GalleryItem; onImageLoaded fires when an image page finishes decoding, with a null
	 * item if that position no longer holds a GalleryItem.
	 */
	public interface PageListener {
		public void onItemSelected(boolean isImage, int id, String title, String path, String dateAdded, int position);
		public void onImageLoaded(int position, Bitmap bitmap, GalleryItem item);
	}

	/**
	 * Receives false for a tap on the photo and true for a tap outside it.
	 */
	public interface TapListener {
		public void onTapped(boolean isShown);
	}

	/**
	 * Builds one view per page and drives a single MediaPlayer for whichever video page is active.
	 * It is also the SurfaceTextureListener of every video page, and matches a new surface to its
	 * page by searching the stored page views.
	 */
	private class AlbumPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {
		private MediaPlayer mediaPlayer;
		/**
		 * Keyed by page position; an entry is created when that page's surface becomes available
		 * and removed when the page is released or the player released.
		 */
		private SparseArray<PlaybackState> playbackStates;

		/**
		 * Weak references, so a page view dropped by the pager can be collected; a lookup may
		 * yield null after release.
		 */
		private SparseArray<WeakReference<View>> viewsByPosition;
		/**
		 * Page whose video the player serves; set at setup and by playVideo.
		 */
		private int activePosition = -1;
		/**
		 * True until a surface of the active page has prepared a player.
		 */
		private boolean awaitingSurface = true;
		private LayoutInflater inflater;
		private SparseArray<Point> surfaceSizes;
		/**
		 * paused is set by pause and cleared by resume or a new preparation; stopped is set by
		 * stop and cleared once resume has prepared again.
		 */
		private boolean paused = false;
		private boolean stopped = false;

		public AlbumPagerAdapter() {
			viewsByPosition = new SparseArray<>();
			playbackStates = new SparseArray<PlaybackState>();
			surfaceSizes = new SparseArray<Point>();
			// Needs an attached activity; setupPager checks for one before constructing this.
			inflater = getActivity().getLayoutInflater();
		}

		/**
		 * Clears the image memory cache, stops and releases the player with all playback states,
		 * then releases and forgets every stored page view.
		 */
		private void releaseResources() {
			if (imageLoader != null && imageLoader.isInited()) {
				imageLoader.clearMemoryCache();
			}

			releasePlayer();
			if (viewsByPosition != null) {
				ViewUtils.releaseViews(viewsByPosition);
				viewsByPosition.clear();
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (object == null) {
				return;
			}

			View v = (View) object;
			releaseItem(position);
			v.setTag(null);
			((ViewPager) container).removeView(v);
		}

		/**
		 * Dropping the page's playback state makes pause, resume and stop ignore that page until
		 * its surface reappears.
		 */
		private void releaseItem(int position) {
			if (viewsByPosition != null && viewsByPosition.indexOfKey(position) > -1) {
				View v = viewsByPosition.get(position).get();
				ViewUtils.releaseView(v);
			}
			if (playbackStates != null && playbackStates.indexOfKey(position) > -1) {
				playbackStates.remove(position);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, so
			// after a deletion each page is bound again to its new index.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			if (dataList == null) return 0;
			return dataList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView;
			GalleryItem item;
			if (dataList == null || position >= dataList.size()) {
				return null;
			}

			FlexibleItem flexItem = dataList.get(position);
			if (flexItem instanceof GalleryItem) {
				item = (GalleryItem) flexItem;
			} else {
				item = null;
			}

			if (item == null) {
				return null;
			}
			// A duration above -1 marks a video page.
			if (item.duration > -1L) {
				convertView = inflater.inflate(R.layout.item_pager_video, container, false);
				TextureView surface = (TextureView) convertView.findViewById(R.id.surface);
				final ImageView playPauseIcon = (ImageView) convertView.findViewById(R.id.img_control_play_pause);
				// The usable area is the screen minus the navigation bar, e.g. 1080 by 1920 with a
				// 120 px bar gives 1080 by 1800.
				int width = AppConfig.screenSize.x;
				int height = AppConfig.screenSize.y - AppConfig.navigationBarHeight;

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface.getLayoutParams();
				int w = item.width;
				int h = item.height;
				// A 90 or 270 degree rotation swaps the sides, so the box follows the displayed
				// orientation.
				if (item.rotation == 90 || item.rotation == 270) {
					w = item.height;
					h = item.width;
				}
				// A wide video fills the width: 1920 by 1080 on a 1080-wide area gives 1080 ×
				// 1080/1920 = 607.5, truncated to 607 and then raised to 608.
				if (w > h) {
					lp.width = width;
					lp.height = (int) (width * ((float) h / (float) w));
					// keep the height even
					lp.height = (lp.height % 2 == 1 ? lp.height + 1 : lp.height);
				} else if (w < h) {
					// A tall video fills the height: 1080 by 1920 in an 1800-high area gives width
					// 1800 × 1080/1920 = 1012.5, truncated to 1012.
					lp.height = height;
					lp.width = (int) (height * ((float) w / (float) h));
					lp.height = (lp.height % 2 == 1 ? lp.height + 1 : lp.height);

				} else {
					// A square video takes the shorter side of the area, 1080 by 1080 in the
					// example above.
					lp.width = Math.min(width, height);
					lp.height = lp.width;
				}
				Logger.e("video size setting : " + position + " " + item.rotation + " " + w + " " + h + " " + lp.width + " " + lp.height + " ");
				surface.setLayoutParams(lp);
				surface.setSurfaceTextureListener(this);
				surface.setVisibility(View.VISIBLE);
				// Tapping the video toggles pause and resume through the shared paused flag, then
				// flashes the matching icon.
				surface.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (paused) {
							resume();
							showPlayPauseIcon(R.drawable.album_btn_play, playPauseIcon);
						} else {
							pause();
							showPlayPauseIcon(R.drawable.album_btn_pause, playPauseIcon);
						}
					}
				});
			} else {
				convertView = inflater.inflate(R.layout.item_pager_image, container, false);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
				final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.loading);

				// Configures the image loader if it is not set up yet; the next check then decides
				// whether the image loads at all.
				if (imageLoader != null && !imageLoader.isInited()) {
					AppInitializer initializer = AppInitializer.getInstance(getContext());
					initializer.configureImageLoader(getContext());
				}

				if (imageLoader != null && imageLoader.isInited()) {
					// Loads from the local file path; a failure shows a toast and hides the
					// progress bar.
					imageLoader.displayImage("file://" + item.filePath, imageView, displayOptions,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									if (progressBar != null) {
										progressBar.setVisibility(View.VISIBLE);
									}
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
															FailReason failReason) {
									String message = null;
									switch (failReason.getType()) {
										case IO_ERROR:
											message = "Input/Output error";
											break;
										case DECODING_ERROR:
											message = "Image can't be decoded";
											break;
										case NETWORK_DENIED:
											message = "Downloads are denied";
											break;
										case OUT_OF_MEMORY:
											message = "Out Of Memory error";
											break;
										case UNKNOWN:
											message = "Unknown error";
											break;
									}
									// message stays null for any reason type not listed above.
									Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
															  Bitmap loadedImage) {
									if (progressBar != null) {
										progressBar.setVisibility(View.GONE);
									}
									if (loadedImage != null) Logger.e("zed2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());
									if (loadedImage != null && !loadedImage.isRecycled()) {
										GalleryItem item = null;
										// The item is looked up again by position because the list
										// may have changed while the image loaded.
										if (dataList != null && position < dataList.size()) {
											FlexibleItem flexItem = dataList.get(position);
											if (flexItem instanceof GalleryItem) {
												item = (GalleryItem) flexItem;
											}
										}
										if (pageListener != null) {
											pageListener.onImageLoaded(position, loadedImage, item);
										}
										Logger.e("zed current image resize put!! " + position + " " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " " + imageView.getDrawable().getIntrinsicWidth() + " " + imageView.getDrawable().getIntrinsicHeight());
									}

									// The zoom attacher is added even when the bitmap is null or
									// recycled; taps on and beside the photo go to the
									// TapListener.
									PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
									attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
										@Override
										public void onPhotoTap(View view, float x, float y) {
											if (tapListener != null) {
												tapListener.onTapped(false);
											}
										}

										public void onOutsidePhotoTap() {
											if (tapListener != null) {
												tapListener.onTapped(true);
											}
										}
									});
									attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
									attacher.update();

									// Kept in the view tag so it stays referenced as long as the
									// view; destroyItem clears the tag.
									imageView.setTag(attacher);
								}
							});
				}
			}

			// Recorded for every built page so surface callbacks, getSurfaceAt and getImageBitmap
			// can find it by position.
			viewsByPosition.put(position, new WeakReference<View>(convertView));

			container.addView(convertView, 0);

			return convertView;
		}

		/**
		 * Shows the icon and fades it from opaque to transparent over 300 ms, hiding it at the
		 * end; clearing any running animation first restarts the fade on quick repeated taps.
		 */
		private void showPlayPauseIcon(int resId, final ImageView icon) {
			Animation animation = new AlphaAnimation(1f, 0);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (icon != null) {
						icon.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (icon != null) {
						icon.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			if (icon != null) {
				icon.setImageDrawable(getResources().getDrawable(resId));
				icon.clearAnimation();
				icon.startAnimation(animation);
			}
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			Logger.log("setPrimaryItem : " + position);
			if (position == currentPosition || object == null || container == null) {
				return;
			}
			currentPosition = position;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view.
			return view.equals(object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
											  int width, int height) {
			if (isAppInBackground()) {
				return;
			}
			if (viewsByPosition == null) {
				return;
			}
			for (int i = 0; i < viewsByPosition.size(); i++) {
				int position = viewsByPosition.keyAt(i);
				ViewGroup viewGroup = (ViewGroup) viewsByPosition.get(position).get();
				if (viewGroup == null) {
					//can happen after release resources
					continue;
				}
				for (int j = 0; j < viewGroup.getChildCount(); j++) {
					View v = viewGroup.getChildAt(j);
					if (v != null && v instanceof TextureView) {
						TextureView targetSurface = (TextureView) v;
						if (targetSurface.getSurfaceTexture() == surface) {
							PlaybackState playbackState = new PlaybackState();
							playbackState.surfaceReady = true;
							playbackStates.put(position, playbackState);
							Logger.e("surface a " + position + " " + activePosition + " " + awaitingSurface + " " + deletedWasVideo);
							// awaitingSurface lets only the first surface of the active page
							// prepare a player, until resetSurfaceFlag runs in onStop.
							if (awaitingSurface && position == activePosition) {
								awaitingSurface = false;
								try {
									// Any exception from preparation is swallowed; the page then
									// has a surface but no playing video.
									preparePlayer(new Surface(surface), position);
								} catch (Exception e) {
								}
							}
							// The page that slid into a deleted video's slot starts playing here
							// once its surface exists.
							if (deletedWasVideo && position == activePosition) {
								deletedWasVideo = false;
								playVideo(activePosition);
							}
							return;
						}
					}
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
												int width, int height) {
			Logger.e("called " + width + " " + height + " " + currentPosition);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Logger.e("surfaceDestroyed called");
			// Per the TextureView contract, returning true lets the view release the SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			// no impl
		}

		/**
		 * Makes position the active page and prepares a new player on its surface, pausing and
		 * resetting the old player first. Any exception is swallowed, leaving nothing playing.
		 */
		public void playVideo(int position) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				mediaPlayer.reset();
			}
			try {
				activePosition = position;
				Logger.e("playVideo a " + position);
				preparePlayer(getSurfaceAt(position), position);
			} catch (Exception e) {
			}
		}

		public void setActivePosition(int position) {
			this.activePosition = position;
		}

		/**
		 * Wraps the SurfaceTexture of the first TextureView directly under the page's root in a
		 * new Surface; null if the page is not stored or its view was collected.
		 */
		private Surface getSurfaceAt(int position) {
			if (viewsByPosition == null) {
				return null;
			}
			for (int i = 0; i < viewsByPosition.size(); i++) {
				int p = viewsByPosition.keyAt(i);
				if (position == p) {
					ViewGroup viewGroup = (ViewGroup) viewsByPosition.get(p).get();
					if (viewGroup == null) {
						//can happen after release resources
						continue;
					}
					for (int j = 0; j < viewGroup.getChildCount(); j++) {
						View v = viewGroup.getChildAt(j);
						if (v == null || !(v instanceof TextureView)) {
							continue;
						}
						TextureView targetSurface = (TextureView) v;
						Logger.e("" + p);
						return (new Surface(targetSurface.getSurfaceTexture()));
					}
				}
			}
			return null;
		}

		/**
		 * Prepares synchronously, so the call blocks until the file is ready. It then registers
		 * two listeners that each set one flag in the page's PlaybackState; the player starts only
		 * when both prepared and sizeKnown are true, so whichever callback comes second starts it.
		 * Both do nothing once the page's state was dropped or while the app is in the background.
		 */
		private void preparePlayer(Surface surface, final int position) throws IOException {
			String videoUrl = "";

			FlexibleItem item = dataList.get(position);
			if (item instanceof GalleryItem) {
				GalleryItem galleryItem = (GalleryItem) item;
				videoUrl = galleryItem.filePath;
			}

			// A new preparation clears both flags so resume neither re-prepares nor restarts it.
			paused = false;
			stopped = false;

			// The player of the page shown before is released before the new one takes its place.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.setSurface(surface);
			mediaPlayer.prepare();
			if (adapter != null) {
				// adapter is the fragment's field, which setupPager set to this adapter, so the
				// new player gets half volume on both channels.
				adapter.setVolume(0.5f);
			}
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (playbackStates == null || playbackStates.indexOfKey(position) < 0) {
						return;
					}
					if (isAppInBackground()) {
						return;
					}
					PlaybackState playbackState = playbackStates.get(position);
					playbackState.prepared = true;
					playbackStates.put(position, playbackState);

					if (playbackState.prepared && playbackState.sizeKnown) {
						if (mediaPlayer != null) {
							Logger.e("");
							mediaPlayer.start();
						}
					} else {
						return;
					}

					if (viewsByPosition == null || viewsByPosition.indexOfKey(activePosition) < 0) {
						//can happen after release resources
						return;
					}
					ViewGroup viewGroup = (ViewGroup) viewsByPosition.get(activePosition).get();
					if (viewGroup == null) {
						//can happen after release resources
						return;
					}
					for (int i = 0; i < viewGroup.getChildCount(); i++) {
						View v = viewGroup.getChildAt(i);
						if (v == null || !(v instanceof TextureView)) {
							continue;
						}
						break;
					}
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
					Logger.e("called " + w + " " + h + " " + activePosition);
					if (isAppInBackground()) {
						return;
					}
					// A zero side means the size is not known yet, so sizeKnown stays false.
					if (w == 0 || h == 0) {
						Logger.e("invalid video width(" + w + ") or height(" + h + ")");
						return;
					}
					if (playbackStates == null || playbackStates.indexOfKey(position) < 0) {
						return;
					}
					PlaybackState playbackState = playbackStates.get(position);
					playbackState.sizeKnown = true;
					playbackStates.put(position, playbackState);

					if (playbackState.prepared && playbackState.sizeKnown) {
						if (mediaPlayer != null) {
							Logger.e("");
							mediaPlayer.start();
						}
					} else {
						return;
					}

					if (viewsByPosition == null || viewsByPosition.indexOfKey(activePosition) < 0) {
						//can happen after release resources
						return;
					}
					ViewGroup viewGroup = (ViewGroup) viewsByPosition.get(activePosition).get();
					if (viewGroup == null) {
						//can happen after release resources
						return;
					}
					for (int i = 0; i < viewGroup.getChildCount(); i++) {
						View v = viewGroup.getChildAt(i);
						if (v == null || !(v instanceof TextureView)) {
							continue;
						}
						break;
					}
				}
			});
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(true);
		}

		private void releasePlayer() {
			// Clearing the states first makes any late prepared or size callback return before
			// starting the player.
			if (playbackStates != null) {
				playbackStates.clear();
			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}

		/**
		 * Playback restarts only if the user or onPause paused it, and only once the surface, size
		 * and preparation are all ready. A player that onStop stopped is prepared again first.
		 */
		public void resume() {
			if (playbackStates == null || playbackStates.indexOfKey(activePosition) < 0) {
				return;
			}
			PlaybackState playbackState = playbackStates.get(activePosition);
			if (playbackState.surfaceReady && playbackState.sizeKnown
					&& playbackState.prepared && mediaPlayer != null) {
				if (paused) {
					if (stopped) {
						try {
							mediaPlayer.prepare();
						} catch (Exception e) {
							return;
						}
						stopped = false;
					}
					mediaPlayer.start();
					paused = false;
				}
			}
		}

		/**
		 * Only a page with all three flags and a player can be paused; otherwise paused keeps its
		 * value, so resume will not start it.
		 */
		public void pause() {
			if (playbackStates == null || playbackStates.indexOfKey(activePosition) < 0) {
				return;
			}
			PlaybackState playbackState = playbackStates.get(activePosition);
			if (playbackState.surfaceReady && playbackState.sizeKnown
					&& playbackState.prepared && mediaPlayer != null) {
				mediaPlayer.pause();
				paused = true;
			}
		}

		/**
		 * Uses the same readiness check as pause; the stopped flag makes resume prepare again,
		 * since a stopped MediaPlayer must be prepared before it can start.
		 */
		public void stop() {
			if (playbackStates == null || playbackStates.indexOfKey(activePosition) < 0) {
				return;
			}
			PlaybackState playbackState = playbackStates.get(activePosition);
			if (playbackState.surfaceReady && playbackState.sizeKnown
					&& playbackState.prepared && mediaPlayer != null) {
				mediaPlayer.stop();
				stopped = true;
			}
		}

		public void setVolume(float volume) {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume, volume);
			}
		}

		/**
		 * Lets the next surface of the active page prepare a player again.
		 */
		public void resetSurfaceFlag() {
			awaitingSurface = true;
		}

		/**
		 * Searches only the direct children of the page root for the view with id image and
		 * returns its bitmap when the drawable is a BitmapDrawable; a video page or a page still
		 * loading gives null.
		 */
		public Bitmap getImageBitmap(int position) {
			if (viewsByPosition == null || viewsByPosition.indexOfKey(position) < 0) {
				return null;
			}

			ViewGroup viewGroup = (ViewGroup) viewsByPosition.get(position).get();
			if (viewGroup == null) {
				return null;
			}
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);
				if (v == null || !(v instanceof ImageView)) {
					continue;
				}
				if (v.getId() == R.id.image) {
					ImageView view = (ImageView) v;
					if (view.getDrawable() != null && view.getDrawable() instanceof BitmapDrawable) {
						Logger.e("current image resize get!! " + position + " ");
						BitmapDrawable bd = (BitmapDrawable) view.getDrawable();
						return bd.getBitmap();
					}
				}
			}
			return null;
		}

		/**
		 * surfaceReady is set when the page's surface appears, sizeKnown by the size callback for
		 * non-zero sizes, prepared by the prepared callback; pause, resume and stop need all
		 * three.
		 */
		class PlaybackState {
			public boolean surfaceReady;
			public boolean sizeKnown;
			public boolean prepared;
		}
	}
}
