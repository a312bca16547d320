/*
 * Builds a dialog listing details of one photo or video file, one row per item, drawn from the
 * file path, EXIF tags, a MediaMetadataRetriever for video and, as a last resort for video
 * location, the media store. initViews finds the content container and title, then loadMetadata
 * adds rows in a fixed order. Each metadata row comes from an InfoItem, which reads one key, turns
 * it into a localized title and a display value, and marks itself loaded only when the row should
 * be shown. addInfoIfLoaded then inflates the row and appends it to contentWrapper, so
 * contentWrapper must be set before any row is added. GPS coordinates are turned into an address
 * line with Geocoder.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 사진이나 비디오의 정보를 보여주는 다이얼로그
 */
public class MediaInfoDialog extends BaseDialog {
	private String filePath = null;
	private boolean isVideo;
	/**
	 * Cached from the constructor's context so getResString can resolve row titles.
	 */
	private Resources resources;
	/**
	 * Container that every info row is appended to; it is null until initViews assigns it, and
	 * addInfoRow drops rows while it is null.
	 */
	private LinearLayout contentWrapper;

	public MediaInfoDialog(Context context, String filePath, boolean isVideo) {
		super(context);
		// Both the positive and negative callbacks only dismiss the dialog they receive.
		setCallback(new OnButtonListener() {
			@Override
			public void onPositive(BaseDialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onNegative(BaseDialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		this.filePath = filePath;
		this.isVideo = isVideo;
		this.resources = context.getResources();
	}

	private String getResString(@StringRes int id) {
		return resources.getString(id);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.custom_dialog_info;
	}

	@Override
	protected void initViews() {
		// A RippleRelativeLayout gets a ripple click listener and any other view a plain click
		// listener, both routed to this dialog.
		positiveButton = findViewById(R.id.btn_posi);
		if (positiveButton != null) {
			if (positiveButton instanceof RippleRelativeLayout) {
				((RippleRelativeLayout) positiveButton).setOnClickRippleListener(this);
			} else {
				positiveButton.setOnClickListener(this);
			}
		}
		// Must be assigned before loadMetadata runs, because addInfoRow appends to it.
		contentWrapper = (LinearLayout) rootView.findViewById(R.id.ly_dialog_content_wrapper);
		titleView = (LetterSpacingTextView) contentWrapper.findViewById(R.id.tv_title);
		styleTitle();

		loadMetadata();

		// Video uses a fixed ripple color, photos use the app theme color.
		if (positiveButton != null && positiveButton instanceof RippleRelativeLayout) {
			((RippleRelativeLayout) positiveButton).setRippleColor(isVideo ? -4681008 : AppConfig.themeColor);
		}
	}

	private void styleTitle() {
		if (titleView != null) {
			if (isVideo) {
				titleView.setText("Video Info");
			} else {
				titleView.setText("Photo Info");
			}
			titleView.setTextColor(Color.parseColor("#454545"));
		}
	}

	/**
	 * One title and value read from a single source and key. loaded is set only after that key's
	 * checks pass, and any exception while reading leaves it false, so no row is shown. A key the
	 * switch does not handle still ends up loaded, with a null title and value.
	 */
	private class InfoItem {
		private boolean loaded = false;
		private String title = null, value = null;

		public InfoItem(ExifInterface exif, String key) {
			loadExifInfo(exif, key);
		}

		public InfoItem(Cursor cursor, String key) {
			loadCursorInfo(cursor, key);
		}

		public InfoItem(MediaMetadataRetriever retriever, int key) {
			loadRetrieverInfo(retriever, key);
		}

		public boolean isLoaded() {
			return loaded;
		}

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Reads the next cursor row and geocodes its latitude and longitude. No row, an empty
		 * address, or a null cursor leaves the item unloaded, because the null dereference throws
		 * into the catch.
		 */
		private void loadCursorInfo(Cursor cursor, String key) {
			try {
				switch (key) {
					case MediaStore.Video.Media.LATITUDE:
						if (cursor.moveToNext()) {
							double dlat = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
							double dlon = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
							String addr = reverseGeocode(dlat, dlon);
							if (addr == null || addr.isEmpty()) {
								return;
							}
							this.value = addr;
							this.title = getResString(R.string.album_info_gps);
						} else {
							return;
						}
						break;
				}
				this.loaded = true;
			} catch (Exception e) {

			}
		}

		private void loadRetrieverInfo(MediaMetadataRetriever retriever, int key) {
			try {
				switch (key) {
					case MediaMetadataRetriever.METADATA_KEY_DURATION: {
						String strDuration = retriever.extractMetadata(key);
						if (strDuration == null || strDuration.isEmpty()) {
							return;
						}
						// Milliseconds are rounded to whole seconds and then split. For example,
						// 3725400 ms gives total 3725, timeH 1, timeM 2 and timeS 5, shown as
						// 01:02:05. 125400 ms gives 02:05, since the hour part is dropped when it
						// is zero.
						long duration = Long.parseLong(strDuration);
						long total = Math.round((float) duration / 1000);
						long timeH = total / 3600;
						long timeM = (total - timeH * 3600) / 60;
						long timeS = total - (timeH * 3600 + timeM * 60);
						this.title = getResString(R.string.album_info_duration);
						// A zero or negative duration still counts as loaded, so the row appears
						// with its title and a null value.
						if (duration <= 0) {
							this.loaded = true;
							return;
						}
						if (timeH == 0) {
							this.value = String.format("%02d:%02d", timeM, timeS);
						} else {
							this.value = String.format("%02d:%02d:%02d", timeH, timeM, timeS);
						}

					}
					break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: {
						String strWidth = retriever.extractMetadata(key);
						String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						if (strWidth == null || strHeight == null || strWidth.isEmpty() || strHeight.isEmpty()) {
							return;
						}
						this.title = getResString(R.string.album_info_resolution);
						this.value = strWidth + "X" + strHeight;
					}
					break;
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: {
						String rotate = retriever.extractMetadata(key);
						if (rotate == null || rotate.isEmpty()) {
							return;
						}
						this.title = getResString(R.string.album_info_rotate);
						this.value = rotate;
					}
					break;
					case MediaMetadataRetriever.METADATA_KEY_LOCATION: {
						String addr = retriever.extractMetadata(key);
						Logger.debug("TK", "address : " + addr);
						// Expects two signed decimals back to back, and each number needs at least
						// two digits. For example, +12.34+56.78/ gives latitude 12.34 and
						// longitude 56.78. A null string makes matcher throw, leaving the item
						// unloaded.
						Pattern pattern = Pattern.compile("([+-]?\\d+\\.?\\d+)([+-]?\\d+\\.?\\d+)"); //현재 위치 좌표 정규식 검색
						Matcher matcher = pattern.matcher(addr);

						if (matcher.find()) {
							double latitude = Double.parseDouble(matcher.group(1));
							double longitude = Double.parseDouble(matcher.group(2));
							// A null address returns before loaded is set, so addRetrieverInfo
							// reports false and the caller tries the media store.
							this.value = reverseGeocode(latitude, longitude);
							if (this.value == null) return;
						} else {
							return;
						}
						this.title = getResString(R.string.album_info_gps);
					}
					break;
				}
				this.loaded = true;
			} catch (Exception e) {

			}
		}

		private void loadExifInfo(ExifInterface exif, String key) {
			try {
				switch (key) {
					case ExifInterface.TAG_DATETIME:
						this.value = exif.getAttribute(key);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_date);
						break;
					case ExifInterface.TAG_IMAGE_WIDTH:
						int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
						int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
						// Both dimensions must be non-zero, since 0 is the default returned when a
						// tag is absent.
						if (width == 0 || height == 0) return;
						this.title = getResString(R.string.album_info_resolution);
						this.value = width + "X" + height;
						break;
					case ExifInterface.TAG_ORIENTATION:
						// Only the three rotate orientations map to degrees. Normal, flipped or
						// missing values all show 0, so this row is added whenever the EXIF object
						// is readable.
						int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						switch (rotate) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
							default:
								rotate = 0;
								break;
						}
						this.title = getResString(R.string.album_info_rotate);
						this.value = rotate + "";
						break;
					case ExifInterface.TAG_MAKE:
						this.value = exif.getAttribute(ExifInterface.TAG_MAKE);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_creator);
						break;
					case ExifInterface.TAG_MODEL:
						this.value = exif.getAttribute(ExifInterface.TAG_MODEL);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_model);
						break;
					case ExifInterface.TAG_FOCAL_LENGTH:
						String focal = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
						// Focal length is a rational string such as 35/10, shown as 3.5mm; a value
						// without a slash is skipped.
						if (focal == null || !focal.contains("/")) return;
						String[] parts = focal.split("/");
						focal = String.valueOf(((float) Integer.parseInt(parts[0])) / ((float) Integer.parseInt(parts[1])));
						this.value = focal + "mm";
						this.title = getResString(R.string.album_info_focal);
						break;
					case ExifInterface.TAG_WHITE_BALANCE:
						String whiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
						if (whiteBalance == null) return;
						// A tag value of 0 is shown as auto; any other value is shown as manual.
						if (whiteBalance.equalsIgnoreCase("0")) {
							this.value = getResString(R.string.album_whitebalance_auto);
						} else {
							this.value = getResString(R.string.album_whitebalance_manual);
						}
						this.title = getResString(R.string.album_info_wb);
						break;
					case ExifInterface.TAG_F_NUMBER:
						this.value = exif.getAttribute(key);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_diaph);
						break;
					case ExifInterface.TAG_EXPOSURE_TIME:
						this.value = exif.getAttribute(key);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_exposure);
						break;
					case ExifInterface.TAG_GPS_LATITUDE:
						String gpsy = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String gpsx = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						if (gpsy == null || gpsx == null) return;
						// The S and W hemisphere references make the coordinate negative before
						// geocoding.
						float fty = LocationService.convertToDegree(gpsy).floatValue();
						float ftx = LocationService.convertToDegree(gpsx).floatValue();
						if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) fty = -fty;
						if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) ftx = -ftx;
						this.value = reverseGeocode(fty, ftx);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_gps);
						break;
					case ExifInterface.TAG_ISO_SPEED_RATINGS:
						this.value = exif.getAttribute(key);
						if (this.value == null) return;
						this.title = getResString(R.string.album_info_iso);
						break;
				}
				this.loaded = true;
			} catch (Exception e) {}
		}

		/**
		 * Asks for at most one match and returns its first address line. An IOException gives
		 * null, while an empty result list throws from get(0), which the calling loader's catch
		 * turns into an unloaded item.
		 */
		private String reverseGeocode(double dLat, double dLon) {
			Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
			List<Address> address;
			try {
				address = geoCoder.getFromLocation(dLat, dLon, 1);
			} catch (IOException ex) {
				return null;
			}
			return address.get(0).getAddressLine(0);
		}

		/**
		 * Drops the strings once the row is built; loaded stays true.
		 */
		public void clear() {
			title = null;
			value = null;

		}
	}

	/**
	 * Returns true only when a row was added; loadMetadata uses this to decide whether the
	 * media-store location fallback runs.
	 */
	private boolean addInfoIfLoaded(InfoItem item) {
		if (item != null) {
			if (item.isLoaded()) {
				addInfoRow(item.getTitle(), item.getValue());
				item.clear();
				return true;
			}
		}
		return false;
	}

	private boolean addCursorInfo(Cursor cursor, String key) {
		InfoItem item = new InfoItem(cursor, key);
		return addInfoIfLoaded(item);
	}

	private boolean addRetrieverInfo(MediaMetadataRetriever retriever, int key) {
		InfoItem item = new InfoItem(retriever, key);
		return addInfoIfLoaded(item);
	}

	private boolean addExifInfo(ExifInterface exif, String key) {
		InfoItem item = new InfoItem(exif, key);
		return addInfoIfLoaded(item);
	}

	private void addInfoRow(String title, String value) {
		// The row is inflated without a parent and attached to contentWrapper at the end.
		View row = getLayoutInflater().inflate(R.layout.custom_dialog_info_item, null, false);
		View infoLayout = row.findViewById(R.id.ly_info);
		LetterSpacingTextView key = (LetterSpacingTextView) infoLayout.findViewById(R.id.tv_info_title);
		LetterSpacingTextView val = (LetterSpacingTextView) infoLayout.findViewById(R.id.tv_info);
		key.setText(title);
		val.setText(value);
		scaler.applyFont(Fonts.filterFont, R.dimen.dialog_photo_info_name, new TextView[]{key, val});
		// Bottom padding is rescaled only when the scaler reports that a resize is needed.
		if(scaler.needsResize()) {
			infoLayout.setPadding(infoLayout.getPaddingLeft(), infoLayout.getPaddingTop(), infoLayout.getPaddingRight(),
					(int) scaler.getDimension(R.dimen.custom_dialog_info_margin_bottom));
		}
		if (contentWrapper != null) {
			contentWrapper.addView(row);
		}
	}

	@Override
	protected void applyStyle() {
		// Uses contentWrapper, titleView and positiveButton without null checks, so it relies on
		// initViews having assigned them.
		scaler.applyFont(Fonts.filterFont, R.dimen.dialog_photo_info_title, new TextView[]{titleView});
		if (scaler.needsResize()) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentWrapper.getLayoutParams();
			int scaledMargin = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			params.rightMargin = scaledMargin;
			params.leftMargin = scaledMargin;
			params.topMargin = scaledMargin;
			contentWrapper.setLayoutParams(params);

			params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
			params.bottomMargin = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			titleView.setLayoutParams(params);

			int scaledPaddingY = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_btn_padding_tb);
			int scaledPaddingX = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_btn_padding_lr);
			positiveButton.setPadding(scaledPaddingX, scaledPaddingY, scaledPaddingX, scaledPaddingY);

			params = (ViewGroup.MarginLayoutParams) positiveButton.getLayoutParams();
			params.bottomMargin = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_btn_margin_tb);
			params.rightMargin = (int)scaler.getDimension(R.dimen.custom_dialog_user_input_btn_margin_right);
			positiveButton.setLayoutParams(params);
		}
	}

	/**
	 * Rows appear in the order they are added: name, mime and size first, then metadata, and the
	 * path always last. For video, readyRetriever stays null if setDataSource fails, so the exif branch runs
	 * instead of the retriever rows.
	 */
	private void loadMetadata() {
		ExifInterface ei = null;
		MediaMetadataRetriever readyRetriever = null;
		MediaMetadataRetriever retriever = null;
		try {
			ei = new ExifInterface(filePath);
		} catch (Exception ex) {}
		// dismiss() does not end this method, so rows are still built. With ei null, every EXIF
		// lookup throws inside InfoItem and adds nothing.
		if (filePath == null || ei == null) {
			dismiss();
		}
		try {
			if (isVideo) {
				// only kept once the data source has been set successfully
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				readyRetriever = retriever;
			}
		} catch (Exception ex) {}

		loadFileName();
		loadFileSize();

		addExifInfo(ei, ExifInterface.TAG_DATETIME);
		// A photo, or a video whose retriever failed, takes its size and rotation from EXIF
		// instead.
		if (isVideo && readyRetriever != null) {
			addRetrieverInfo(readyRetriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
			addRetrieverInfo(readyRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			addRetrieverInfo(readyRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} else {
			addExifInfo(ei, ExifInterface.TAG_IMAGE_WIDTH);
			addExifInfo(ei, ExifInterface.TAG_ORIENTATION);
		}
		addExifInfo(ei, ExifInterface.TAG_MAKE);
		addExifInfo(ei, ExifInterface.TAG_MODEL);
		addExifInfo(ei, ExifInterface.TAG_FOCAL_LENGTH);
		addExifInfo(ei, ExifInterface.TAG_WHITE_BALANCE);
		addExifInfo(ei, ExifInterface.TAG_F_NUMBER);
		addExifInfo(ei, ExifInterface.TAG_EXPOSURE_TIME);
		if (!isVideo) {
			addExifInfo(ei, ExifInterface.TAG_GPS_LATITUDE);
		} else if(!addRetrieverInfo(readyRetriever, MediaMetadataRetriever.METADATA_KEY_LOCATION)){
			// fall back to the location stored in the media store
			String[] locationColumns = { MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE };
			// Runs when the retriever gave no address. This includes a null readyRetriever,
			// because the null dereference is caught inside InfoItem.
			ContentResolver cr = getContext().getContentResolver();
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, locationColumns, MediaStore.Video.Media.DATA + "=?",
					new String[]{filePath}, null);
			// A null cursor is handled inside InfoItem, which catches the exception and adds no
			// row.
			addCursorInfo(cursor, MediaStore.Video.Media.LATITUDE);
			if(cursor != null) {
				cursor.close();
			}
		}
		addExifInfo(ei, ExifInterface.TAG_ISO_SPEED_RATINGS);
		addInfoRow(getResString(R.string.album_info_path), filePath);
		try {
			// Releases the retriever even when setDataSource failed, since retriever is assigned
			// before that call.
			if (retriever != null) retriever.release();
		} catch (Exception ex) {}
	}

	/**
	 * formatSize never returns an empty string, so a size row is added whenever length() succeeds.
	 * A missing file has length 0 and shows 0.
	 */
	private void loadFileSize() {
		try {
			File f = new File(filePath);
			String strSize = formatSize(f.length());
			if (!strSize.isEmpty()) {
				addInfoRow(getResString(R.string.album_info_size), strSize);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Picks the 1024-based unit from the base-1024 logarithm. For example, 1536 gives a ratio of
	 * about 1.06, so digitGroups is 1 and 1536/1024 = 1.5, shown as 1.5 kB. Zero or negative sizes
	 * return 0 with no unit.
	 */
	public String formatSize(long size) {
		if (size <= 0) return "0";
		final String[] units = new String[] {"Byte", "kB", "MB", "GB", "TB"};
		int digitGroups = (int)(Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Splits the last path segment at its final dot, so photo.jpg gives the name photo and the
	 * mime type jpeg once jpg is rewritten. A name without a dot makes substring(0, -1) throw, so
	 * neither row is added.
	 */
	private void loadFileName() {
		try {
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			String baseName = fileName.substring(0, fileName.lastIndexOf("."));
			String mime = fileName.substring(fileName.lastIndexOf(".") + 1).replace("jpg", "jpeg");
			if (!baseName.isEmpty()) {
				addInfoRow(getResString(R.string.album_info_name), baseName);
			}
			if (mime != null && !mime.isEmpty()) {
				addInfoRow(getResString(R.string.album_info_mime), mime);
			}
		} catch (Exception ex) {}

	}
}
