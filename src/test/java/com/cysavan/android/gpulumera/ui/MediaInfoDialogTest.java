/*
 * Checks how MediaInfoDialog renders EXIF values: GPS coordinates with their hemisphere
 * references, and the white balance tag. row writes a small JPEG through MediaRows, stamps the
 * given tags into it, opens the dialog on that path, and reads the value beside the row with the
 * wanted title. EchoGeocoder replaces Geocoder in this class and answers any reverse lookup with
 * the coordinates themselves to two decimals. The GPS row therefore shows exactly the signed
 * numbers the dialog passed.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.widget.TextView;

import com.cysavan.android.gpulumera.gallery.MediaRows;
import com.elvaren.android.pictail.sub3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * Installs EchoGeocoder as the Geocoder shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaInfoDialogTest.EchoGeocoder.class)
public class MediaInfoDialogTest {

    /** Answers with the coordinates it was asked about. */
    @Implements(Geocoder.class)
    public static class EchoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            // Locale.US keeps the decimal separator a dot, so the strings compare against fixed
            // text.
            address.setAddressLine(0, String.format(Locale.US, "%.2f,%.2f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    private String place(String latRef, String lonRef) throws Exception {
        // 33/1,51/1,0/1 is 33 + 51/60 = 33.85 and 151/1,12/1,0/1 is 151 + 12/60 = 151.20; the name
        // includes the references so each call writes a fresh file.
        return row("gps" + latRef + lonRef, R.string.album_info_gps, ExifInterface.TAG_GPS_LATITUDE, "33/1,51/1,0/1",
                ExifInterface.TAG_GPS_LATITUDE_REF, latRef, ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,0/1",
                ExifInterface.TAG_GPS_LONGITUDE_REF, lonRef);
    }

    /** The value of the dialog's row titled title, for a photo with the given EXIF tag/value pairs. */
    private String row(String name, int title, String... tags) throws Exception {
        // A 32 x 32 image gives ExifInterface a real JPEG to write into.
        String path = MediaRows.path(MediaRows.image("Pictail", name, 10, 32, 32));
        ExifInterface exif = new ExifInterface(path);
        // tags holds alternating tag names and values; an odd count would index past the end.
        for (int i = 0; i < tags.length; i += 2) exif.setAttribute(tags[i], tags[i + 1]);
        // Writes the tags into the file before the dialog reads it by path.
        exif.saveAttributes();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaInfoDialog dialog = new MediaInfoDialog(activity, path, false);
        dialog.show();
        String value = null;
        android.view.ViewGroup rows = (android.view.ViewGroup) dialog.findViewById(R.id.ly_dialog_content_wrapper);
        // Scans every row; the last one whose title matches wins, and null is returned if none
        // does.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.tv_info_title);
            // Rows without a title view are skipped.
            if (label != null && label.getText().toString().equals(activity.getString(title)))
                value = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_info)).getText().toString();
        }
        return value;
    }

    @Test
    public void gpsReferencesGiveTheSignOfTheCoordinates() throws Exception {
        // S and W make latitude and longitude negative; N and E leave them positive.
        assertEquals("-33.85,-151.20", place("S", "W"));
        assertEquals("33.85,151.20", place("N", "E"));
        assertEquals("-33.85,151.20", place("S", "E"));
    }

    @Test
    public void whiteBalanceZeroIsAutoAndOneIsManual() throws Exception {
        assertEquals("Auto", row("wb0", R.string.album_info_wb, ExifInterface.TAG_WHITE_BALANCE, "0"));
        assertEquals("Manual", row("wb1", R.string.album_info_wb, ExifInterface.TAG_WHITE_BALANCE, "1"));
    }
}
