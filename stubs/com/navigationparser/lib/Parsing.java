// Replacement for the maker's navigation parser library: the values read from a Maps notification
// and the navigation info parsed from them (field mapping: see NotificationService).
package com.navigationparser.lib;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parsing {

    private static final Pattern DISTANCE = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(.*)", Pattern.DOTALL);
    private static final Pattern LENGTH = Pattern.compile("\\d+(?:[.,]\\d+)?\\s*(?:m|km|ft|mi|yd)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ETA_BEFORE = Pattern.compile("eta\\b\\s*(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ETA_AFTER = Pattern.compile("(.*?)\\s*\\beta", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEPARTS = Pattern.compile("departs\\b\\s*(.*)", Pattern.CASE_INSENSITIVE);

    /** Parses the kept notification fields into navigation info, as mapped in NotificationService. */
    static NavigationInfo parse(NotificationValues values) {
        NavigationInfo info = new NavigationInfo();
        info.signs = values.text.trim();

        String title = values.title.trim();
        Matcher distance = DISTANCE.matcher(title);
        if (distance.matches()) {
            info.distance = distance.group(1);
            info.units = distance.group(2).trim();
        } else {
            info.distance = title;
        }

        String departure = null;
        for (String part : values.subText.split("[\u00B7\u2022]")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            Matcher m;
            if ((m = DEPARTS.matcher(part)).matches()) {
                departure = m.group(1).trim();
            } else if ((m = ETA_BEFORE.matcher(part)).matches() || (m = ETA_AFTER.matcher(part)).matches()) {
                info.eta = m.group(1).trim();
            } else if (LENGTH.matcher(part).matches()) {
                info.length = part;
            } else if (info.duration.isEmpty()) {
                info.duration = part;
            }
        }
        if (departure != null) {
            // For public transport the duration field carries the departure time.
            info.isPublicTransport = true;
            if (!departure.isEmpty()) {
                info.duration = departure;
            }
        }

        if (values.progressMax > 0) {
            info.progress = Math.max(0, Math.min(100, values.progress * 100 / values.progressMax));
        }
        info.bitmap = values.largeIcon;
        return info;
    }

    /**
     * Parsed navigation data. Missing strings are "", progress is -1 when absent, bitmap is the
     * direction arrow or null. The context parameters of the methods below are not used.
     *
     * getDirectionStrings(context, separateUnits), always in this order, never null entries:
     *   separateUnits true  (6 entries): signs, distance, units, eta, length, duration
     *   separateUnits false (5 entries): signs, distance + " " + units (just distance when units
     *                                    is empty), eta, length, duration
     * length keeps its own unit text in both cases ("5.2 km").
     *
     * getDirectionBytes: for each of those strings, its UTF-8 byte count as a 4-byte little-endian
     * int, then the bytes. No count in front (the count is fixed by the flag).
     *
     * Tinting (colour is an ARGB int): every pixel keeps the arrow's alpha and takes the colour's
     * RGB; fully transparent pixels become 0x00000000.
     * getBitmapBytes: width, height as 4-byte little-endian ints, then per pixel, row by row from
     *   the top left, 4 bytes R, G, B, A. Null bitmap: 8 zero bytes (0 x 0, no pixels).
     * getPngBytes: the tinted arrow as PNG. Null bitmap: empty array.
     * getRleBytes(colour, w, h): the arrow scaled to w x h, then tinted; runs over the pixels row by
     *   row (a run may cross a row end) as pairs [count, ARGB pixel], so the counts add up to w * h.
     *   Null bitmap: [w * h, 0] (one transparent run). w or h not positive: empty list.
     */
    public static class NavigationInfo {
        public Bitmap bitmap;
        public String signs = "";
        public String distance = "";
        public String eta = "";
        public String length = "";
        public String duration = "";
        public String units = "";
        public int progress = -1;
        public boolean isPublicTransport;

        /** A separate object with the same values; the bitmap object itself is shared. */
        public NavigationInfo getCopy() {
            NavigationInfo copy = new NavigationInfo();
            copy.bitmap = bitmap;
            copy.signs = signs;
            copy.distance = distance;
            copy.eta = eta;
            copy.length = length;
            copy.duration = duration;
            copy.units = units;
            copy.progress = progress;
            copy.isPublicTransport = isPublicTransport;
            return copy;
        }

        public boolean hasDirections() {
            return signs != null && !signs.isEmpty();
        }

        public List<String> getDirectionStrings(Context context, boolean separateUnits) {
            List<String> list = new ArrayList<>();
            list.add(orEmpty(signs));
            if (separateUnits) {
                list.add(orEmpty(distance));
                list.add(orEmpty(units));
            } else {
                list.add((orEmpty(distance) + " " + orEmpty(units)).trim());
            }
            list.add(orEmpty(eta));
            list.add(orEmpty(length));
            list.add(orEmpty(duration));
            return list;
        }

        public byte[] getDirectionBytes(Context context, boolean separateUnits) {
            List<byte[]> encoded = new ArrayList<>();
            int size = 0;
            for (String s : getDirectionStrings(context, separateUnits)) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                encoded.add(b);
                size += 4 + b.length;
            }
            ByteBuffer buffer = ByteBuffer.allocate(size);
            for (byte[] b : encoded) {
                buffer.putInt(Integer.reverseBytes(b.length));
                buffer.put(b);
            }
            return buffer.array();
        }

        public byte[] getBitmapBytes(Context context, int colour) {
            int width = bitmap == null ? 0 : bitmap.getWidth();
            int height = bitmap == null ? 0 : bitmap.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(8 + width * height * 4);
            buffer.putInt(Integer.reverseBytes(width));
            buffer.putInt(Integer.reverseBytes(height));
            if (bitmap != null) {
                for (int p : tintedPixels(bitmap, colour)) {
                    buffer.put((byte) (p >> 16));
                    buffer.put((byte) (p >> 8));
                    buffer.put((byte) p);
                    buffer.put((byte) (p >>> 24));
                }
            }
            return buffer.array();
        }

        public byte[] getPngBytes(Context context, int colour) {
            if (bitmap == null) {
                return new byte[0];
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap tinted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            tinted.setPixels(tintedPixels(bitmap, colour), 0, width, 0, 0, width, height);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tinted.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }

        public List<Integer> getRleBytes(Context context, int colour, int width, int height) {
            List<Integer> runs = new ArrayList<>();
            if (width <= 0 || height <= 0) {
                return runs;
            }
            if (bitmap == null) {
                runs.add(width * height);
                runs.add(0);
                return runs;
            }
            int[] pixels = tintedPixels(Bitmap.createScaledBitmap(bitmap, width, height, true), colour);
            int start = 0;
            while (start < pixels.length) {
                int end = start + 1;
                while (end < pixels.length && pixels[end] == pixels[start]) {
                    end++;
                }
                runs.add(end - start);
                runs.add(pixels[start]);
                start = end;
            }
            return runs;
        }

        private static int[] tintedPixels(Bitmap source, int colour) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int alpha = pixels[i] & 0xFF000000;
                pixels[i] = alpha == 0 ? 0 : alpha | (colour & 0x00FFFFFF);
            }
            return pixels;
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }
    }

    /** The fields kept from a posted notification; missing texts are "", missing numbers 0. */
    public static class NotificationValues {
        final String packageName;
        final long postTime;
        final String category;
        final String title;
        final String text;
        final String subText;
        final int progress;
        final int progressMax;
        final Bitmap largeIcon;

        NotificationValues(Context context, StatusBarNotification sbn) {
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras != null ? notification.extras : new Bundle();
            packageName = sbn.getPackageName();
            postTime = sbn.getPostTime();
            category = notification.category == null ? "" : notification.category;
            title = charSequence(extras, Notification.EXTRA_TITLE);
            text = charSequence(extras, Notification.EXTRA_TEXT);
            subText = charSequence(extras, Notification.EXTRA_SUB_TEXT);
            progress = extras.getInt(Notification.EXTRA_PROGRESS, 0);
            progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
            largeIcon = largeIcon(context, notification, extras);
        }

        /**
         * Keys: package, postTime, category, title, text, subText, progress, progressMax and
         * largeIcon ("WIDTHxHEIGHT", or "" without one).
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("package", packageName);
                json.put("postTime", postTime);
                json.put("category", category);
                json.put("title", title);
                json.put("text", text);
                json.put("subText", subText);
                json.put("progress", progress);
                json.put("progressMax", progressMax);
                json.put("largeIcon", largeIcon == null ? "" : largeIcon.getWidth() + "x" + largeIcon.getHeight());
            } catch (JSONException e) {
                // put only fails for non-finite numbers, which are not kept here.
            }
            return json.toString();
        }

        private static String charSequence(Bundle extras, String key) {
            CharSequence value = extras.getCharSequence(key);
            return value == null ? "" : value.toString();
        }

        @SuppressWarnings("deprecation")
        private static Bitmap largeIcon(Context context, Notification notification, Bundle extras) {
            Bitmap bitmap = iconBitmap(context, notification.getLargeIcon());
            if (bitmap != null) {
                return bitmap;
            }
            Object extra = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            if (extra instanceof Bitmap) {
                return (Bitmap) extra;
            }
            return extra instanceof Icon ? iconBitmap(context, (Icon) extra) : null;
        }

        private static Bitmap iconBitmap(Context context, Icon icon) {
            Drawable drawable = icon == null ? null : icon.loadDrawable(context);
            if (drawable == null) {
                return null;
            }
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
