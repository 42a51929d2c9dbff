package com.teldefen.mdimobilelib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.WindowManager;

import com.androidquery.util.XmlDom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

/**
 * Static helpers shared by the library and the native shell.
 */
public class MdiUtils {
    public static final String TAG = "MdiMobileLib";

    public static void log(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Object source, String message) {
        String name = (source instanceof String) ? (String) source : source.getClass().getSimpleName();
        Log.d(TAG, name + ": " + message);
    }

    /**
     * Looks a resource up in the generated R class of the given package; 0 when there is none.
     */
    public static int getResourceIdByName(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The value of a field of the app's BuildConfig, or null when the class or field is missing.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDebug(Context context) {
        return Boolean.TRUE.equals(getBuildConfigValue(context, "DEBUG"));
    }

    /**
     * The whole file as UTF-8 text, or null when it doesn't exist or can't be read.
     */
    public static String readFileText(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(_readAll(new FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String loadTextFileFromAssets(Context context, String fileName) {
        try {
            return new String(_readAll(context.getAssets().open(fileName)), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] _readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            _copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void _copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Lower-case hex of the SHA-1 of the UTF-8 text.
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The last segment of a path or URL, without its query; without its extension when asked.
     */
    public static String getFileNameFromPath(String path, boolean removeExtension) {
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (removeExtension && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    /**
     * Makes an image path from the config usable as a URI: spaces are escaped.
     */
    public static String transformImageUri(String uri, Context context) {
        return uri.trim().replace(" ", "%20");
    }

    /**
     * Where MdiDynamicConfigService stored the image that the config names by this path.
     */
    public static String getImageFullPath(String relativePath, File folder, Context context) {
        String fileName = getFileNameFromPath(transformImageUri(relativePath, context), false);
        return folder.getAbsolutePath() + "/" + fileName;
    }

    /**
     * The bundled drawable for an image path of the config: its file name without extension, in
     * lower case, with other characters than letters, digits and '_' as '_'.
     */
    public static int getResIdFromImagePath(String path, Context context, String packageName) {
        String name = getFileNameFromPath(path.trim(), true).toLowerCase().replaceAll("[^a-z0-9_]", "_");
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    public static void copyFileOrFolder(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.exists() && !destination.mkdirs()) {
                throw new IOException("Can't create " + destination);
            }
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    copyFileOrFolder(new File(source, child), new File(destination, child));
                }
            }
        } else {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);
            try {
                _copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    public static void deleteFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        folder.delete();
    }

    /**
     * @param orientation 1 vertical (top to bottom), 0 horizontal (left to right)
     */
    public static Drawable createDrawableGradient(int startColor, int stopColor, int orientation) {
        GradientDrawable.Orientation direction = (orientation == 1)
                ? GradientDrawable.Orientation.TOP_BOTTOM
                : GradientDrawable.Orientation.LEFT_RIGHT;
        return new GradientDrawable(direction, new int[] { startColor, stopColor });
    }

    /**
     * The host of the URL, without a leading "www.".
     */
    public static String getDomainName(String url) throws URISyntaxException {
        String domain = new URI(url).getHost();
        if (domain == null) {
            return null;
        }
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * "Default" and unknown names give the default typeface; "sans serif", "serif" and
     * "monospace" the system families; other names a family of that name.
     */
    public static Typeface fontNameToTypeFace(String name) {
        if (name == null || name.equalsIgnoreCase("Default")) {
            return Typeface.DEFAULT;
        }
        String family = name.trim().toLowerCase().replace(' ', '-');
        if (family.equals("sans-serif")) {
            return Typeface.SANS_SERIF;
        } else if (family.equals("serif")) {
            return Typeface.SERIF;
        } else if (family.equals("monospace")) {
            return Typeface.MONOSPACE;
        }
        return Typeface.create(name, Typeface.NORMAL);
    }

    /**
     * "bold", "italic" and "bold italic" (any case, space, '-' or '_' or none between) map to
     * the Typeface styles; anything else is normal.
     */
    public static int fontStyleNameToStyle(String name) {
        if (name == null) {
            return Typeface.NORMAL;
        }
        String style = name.toLowerCase().replaceAll("[\\s_-]", "");
        if (style.equals("bold")) {
            return Typeface.BOLD;
        } else if (style.equals("italic")) {
            return Typeface.ITALIC;
        } else if (style.equals("bolditalic")) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * The child named childName of the node named parentName: the given node itself when it has
     * that name, else its first descendant of that name. Null when either is missing.
     */
    public static XmlDom xmlFindInSelfOrFirstParent(XmlDom xml, String parentName, String childName) {
        if (xml == null) {
            return null;
        }
        Node self = xml.getElement();
        XmlDom parent = parentName.equals(self.getNodeName()) ? xml : xml.tag(parentName);
        return (parent == null) ? null : parent.child(childName);
    }
}
