/*
 * Loads text resources and turns package and animation files into lookup tables kept in static
 * hashtables, then draws from them. openPackage records each image's frame rectangles under the
 * package name. addImage pairs a loaded Image with those rectangles as a SpriteSheet keyed
 * "package/image", which drawFrame and drawAnimation look up. Animations are stored per file and
 * id, with one entry per 50 ms tick. drawAnimation picks the entry from the elapsed time, using
 * start times that startAnimation records. A clip set with setClip applies to every drawFrame call
 * until endClip, and the text table, fonts and integer helpers serve the screens.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The games' resource and drawing library: packages of sprite sheets, animations, the movie, the
 * text table, fonts and integer maths.
 *
 * A package file lists, for each image in it, the image's name and then one "x y width height"
 * line per frame id, starting with id 1. An animation file lists each animation's id and then one
 * line per frame: "package image frameId dx dy [ticks]", a frame lasting ticks times 50 ms.
 */
public final class AnimationLib {

    /** One animation: its frames, each lasting 50 ms. */
    public static final class Animation {
        /**
         * Parallel arrays of length frameCount: entry k names the package, image and frame id to
         * draw at offset dx[k], dy[k]. A frame lasting several ticks appears as that many
         * identical entries.
         */
        public int frameCount;
        String[] packages;
        String[] images;
        int[] ids;
        int[] dx;
        int[] dy;
    }

    public static final int FRAME_TIME = 50;

    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    /**
     * Line heights of the plain (0) and bold (1) small system fonts; the font argument of
     * textWidth and drawText indexes the same two fonts.
     */
    public static final int[] fontHeights = { fonts[0].getHeight(), fonts[1].getHeight() };

    private static final Random rnd = new Random();
    /**
     * Package name to a Hashtable of image name to its Frame[] table.
     */
    private static final Hashtable packages = new Hashtable();
    /**
     * "package/image" to SpriteSheet; entries exist only for images given to addImage.
     */
    private static final Hashtable sheets = new Hashtable();
    /**
     * Animation file to a Hashtable of id to Animation.
     */
    private static final Hashtable animations = new Hashtable();
    /**
     * "file/id" to the Long start time passed to startAnimation.
     */
    private static final Hashtable startTimes = new Hashtable();
    private static Vector texts = new Vector();
    private static String movieFile;
    /**
     * Rectangle that drawFrame clips to while set; null means no clip.
     */
    private static Frame clip;

    private AnimationLib() {
    }

    // Resource files -------------------------------------------------------------------------

    private static String resource(String name) {
        // Class.getResourceAsStream treats a name without a leading slash as relative to the
        // class's package, so one is added to read from the root.
        return name.startsWith("/") ? name : "/" + name;
    }

    /** The lines of a UTF-8 text resource, without their line ends. */
    static Vector readLines(String name) {
        Vector lines = new Vector();
        InputStream in = AnimationLib.class.getResourceAsStream(resource(name));
        // A missing resource fails at once rather than yielding an empty table.
        if (in == null) {
            throw new IllegalStateException("Missing resource " + name);
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                // A line ends at '\n' and any '\r' is dropped, so LF and CRLF files give the same
                // lines; an empty line in the middle yields "".
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a line end is kept; nothing extra is added for a file ending in
            // '\n'.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + name);
        }
        return lines;
    }

    /**
     * Splits on runs of characters at or below the space character (spaces, tabs, control
     * characters) and drops empty tokens: "  12 4\t7 " gives {"12", "4", "7"}.
     */
    private static String[] split(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') i++;
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') i++;
            if (i > start) parts.addElement(line.substring(start, i));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Packages and sheets --------------------------------------------------------------------

    /** Reads the package's frame table; its images are added with addImage. */
    public static void openPackage(String name) {
        Hashtable tables = new Hashtable();
        Vector lines = readLines(name);
        String image = null;
        Vector frames = null;
        // The loop runs one step past the last line with a one-token sentinel, so the last image's
        // table is stored like the others.
        for (int i = 0; i <= lines.size(); i++) {
            String[] p = i < lines.size() ? split((String) lines.elementAt(i)) : new String[] { "" };
            if (p.length == 0) continue;
            // A four-number line adds a frame rectangle to the current image; its id is its
            // position in the table.
            if (p.length == 4) {
                frames.addElement(new Frame(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                continue;
            }
            if (image != null) {
                Frame[] table = new Frame[frames.size()];
                frames.copyInto(table);
                tables.put(image, table);
            }
            // Any other non-blank line starts a new image. The zero-size placeholder at index 0
            // makes frame ids start at 1, and drawFrame draws nothing for id 0.
            image = p[0];
            frames = new Vector();
            frames.addElement(new Frame(0, 0, 0, 0));
        }
        // Reopening a package replaces its tables but leaves sheets already built from the old
        // ones.
        packages.put(name, tables);
    }

    public static void closePackage(String name) {
        // Removes the package's tables and every sheet built from them; a package that is not open
        // is ignored.
        Hashtable tables = (Hashtable) packages.remove(name);
        if (tables == null) return;
        for (java.util.Enumeration e = tables.keys(); e.hasMoreElements(); ) {
            sheets.remove(name + "/" + e.nextElement());
        }
    }

    public static void addImage(String pack, String imageName, Image image) {
        // The package must be open. If the image is not listed in it, the sheet gets a null frame
        // table.
        Frame[] frames = (Frame[]) ((Hashtable) packages.get(pack)).get(imageName);
        sheets.put(pack + "/" + imageName, new SpriteSheet(image, frames));
    }

    public static SpriteSheet getSheet(String pack, String imageName) {
        return (SpriteSheet) sheets.get(pack + "/" + imageName);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(resource(name));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load " + name);
        }
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    // Drawing --------------------------------------------------------------------------------

    public static void drawFrame(Graphics g, SpriteSheet sheet, int id, int x, int y) {
        // With a clip set, drawing goes through drawFrameClipped using the clip rectangle.
        if (clip != null) {
            drawFrameClipped(g, sheet, id, x, y, clip.x, clip.y, clip.width, clip.height);
            return;
        }
        // Zero-size frames, such as the id 0 placeholder, are skipped.
        Frame f = sheet.frames[id];
        if (f.width > 0 && f.height > 0) {
            g.drawRegion(sheet.image, f.x, f.y, f.width, f.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawFrameClipped(Graphics g, SpriteSheet sheet, int id, int x, int y,
            int cx, int cy, int cw, int ch) {
        Frame f = sheet.frames[id];
        // Draws the whole sheet, offset so the frame's region lands at x, y, with the clip
        // narrowed to both the given rectangle and the frame. For example, a frame at 40,10 drawn
        // at 5,5 puts the image at -35,-5. clipRect only intersects, so the caller's clip is saved
        // first and restored after.
        int ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight();
        g.clipRect(cx, cy, cw, ch);
        g.clipRect(x, y, f.width, f.height);
        g.drawImage(sheet.image, x - f.x, y - f.y, Graphics.TOP | Graphics.LEFT);
        g.setClip(ox, oy, ow, oh);
    }

    /** Until endClip, drawFrame draws only inside this rectangle. */
    public static void setClip(int x, int y, int width, int height) {
        clip = new Frame(x, y, width, height);
    }

    public static void endClip() {
        clip = null;
    }

    // Animations -----------------------------------------------------------------------------

    public static void loadAnimation(String file) {
        Hashtable byId = new Hashtable();
        Vector lines = readLines(file);
        Vector frames = new Vector();
        String id = null;
        // As in openPackage, a sentinel step past the end flushes the last animation.
        for (int i = 0; i <= lines.size(); i++) {
            String[] p = i < lines.size() ? split((String) lines.elementAt(i)) : new String[] { "" };
            if (p.length == 0) continue;
            // A frame line is stored once per tick, once when the count is omitted: "p img 3 0 0
            // 2" becomes two entries, 100 ms in all.
            if (p.length >= 5) {
                int ticks = p.length > 5 ? Integer.parseInt(p[5]) : 1;
                for (int t = 0; t < ticks; t++) frames.addElement(p);
                continue;
            }
            // A line of one to four tokens starts a new animation with its first token as the id;
            // the frames gathered so far belong to the previous id. Frame lines before the first
            // id are dropped.
            if (id != null) {
                Animation a = new Animation();
                a.frameCount = frames.size();
                a.packages = new String[a.frameCount];
                a.images = new String[a.frameCount];
                a.ids = new int[a.frameCount];
                a.dx = new int[a.frameCount];
                a.dy = new int[a.frameCount];
                for (int k = 0; k < a.frameCount; k++) {
                    String[] f = (String[]) frames.elementAt(k);
                    a.packages[k] = f[0];
                    a.images[k] = f[1];
                    a.ids[k] = Integer.parseInt(f[2]);
                    a.dx[k] = Integer.parseInt(f[3]);
                    a.dy[k] = Integer.parseInt(f[4]);
                }
                byId.put(id, a);
            }
            id = p[0];
            // The frames were copied into the arrays above, so the vector can be cleared and
            // reused for the next id.
            frames.removeAllElements();
        }
        animations.put(file, byId);
    }

    public static void unloadAnimation(String file) {
        animations.remove(file);
    }

    /** The animation, loading its file first when asked to and it is not loaded yet. */
    public static Animation getAnimation(String file, String id, boolean load) {
        // With load false, a file that was never loaded gives null; drawAnimation calls it that
        // way, so drawing never reads a file.
        if (load && animations.get(file) == null) loadAnimation(file);
        Hashtable byId = (Hashtable) animations.get(file);
        return byId == null ? null : (Animation) byId.get(id);
    }

    public static void startAnimation(String id, String file, long time) {
        startTimes.put(file + "/" + id, new Long(time));
    }

    /**
     * Draws the frame for now - start (start -1: the time startAnimation recorded) at x, y.
     * Returns true while playing; without loop a played-through animation holds its last frame
     * and returns false.
     */
    public static boolean drawAnimation(Graphics g, String id, String file, int x, int y,
            long now, long start, boolean loop) {
        Animation a = getAnimation(file, id, false);
        if (a == null || a.frameCount == 0) return false;
        // Start -1 takes the recorded start; an animation never started counts as starting now and
        // shows its first frame.
        if (start == -1L) {
            Long recorded = (Long) startTimes.get(file + "/" + id);
            start = recorded == null ? now : recorded.longValue();
        }
        long elapsed = now - start;
        // Times before the start show the first frame.
        if (elapsed < 0) elapsed = 0;
        long index = elapsed / FRAME_TIME;
        boolean playing = true;
        // Example with 4 entries and 275 ms elapsed: index 5. Looping gives entry 1; otherwise
        // entry 3 is held and false is returned.
        if (loop) {
            index %= a.frameCount;
        } else if (index >= a.frameCount) {
            index = a.frameCount - 1;
            playing = false;
        }
        int k = (int) index;
        // An entry whose sheet was not added, or whose package was closed, is not drawn, but its
        // time still counts.
        SpriteSheet sheet = getSheet(a.packages[k], a.images[k]);
        if (sheet != null) drawFrame(g, sheet, a.ids[k], x + a.dx[k], y + a.dy[k]);
        return playing;
    }

    // The movie: a file in the animation format, played as the scene's backdrop ---------------

    public static void loadMovie(String file) {
        // Only one movie is held; loading another replaces movieFile without unloading the
        // previous file.
        loadAnimation(file);
        movieFile = file;
    }

    public static void prepareMovie(String id) {
        // Until restartMovie records another time, drawMovie with start -1 measures the elapsed
        // time from 0.
        startAnimation(id, movieFile, 0L);
    }

    public static void restartMovie(String id, long time) {
        startAnimation(id, movieFile, time);
    }

    public static boolean drawMovie(Graphics g, String id, int x, int y, long now, long start, boolean loop) {
        return drawAnimation(g, id, movieFile, x, y, now, start, loop);
    }

    /** Frees what a game loaded and did not free itself: the movie and the clip. */
    public static void releaseAll() {
        // Packages, other animation files and the text table stay loaded.
        if (movieFile != null) unloadAnimation(movieFile);
        movieFile = null;
        clip = null;
    }

    // Text and fonts -------------------------------------------------------------------------

    /** Reads the text table: text id n is line n. */
    public static void loadTexts(String name) {
        // Replaces the whole table, so ids refer to lines of the latest file.
        texts = readLines(name);
    }

    public static String getText(int id) {
        // Ids outside 1..size, including 0, give the empty string.
        return id >= 1 && id <= texts.size() ? (String) texts.elementAt(id - 1) : "";
    }

    public static int textWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    public static void drawText(Graphics g, int x, int y, String s, int font) {
        g.setFont(fonts[font]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Maths ----------------------------------------------------------------------------------

    public static int percent(int value, int pct) {
        // Integer arithmetic truncating toward zero: percent(250, 15) is 3750 / 100 = 37.
        return value * pct / 100;
    }

    public static int toPercent(int part, int whole) {
        // toPercent(3, 8) is 300 / 8 = 37; a whole of 0 throws ArithmeticException.
        return part * 100 / whole;
    }

    public static int random(int n) {
        // Returns 0..n-1, and 0 for n ≤ 0 instead of the exception Random.nextInt would throw.
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    /** A random value within pct% of centre: above it for side > 0, below for side < 0. */
    public static int randomAround(int centre, int pct, int side) {
        // Example with centre 200 and pct 10: range 20. side > 0 gives 200..220, side < 0 gives
        // 180..200, and side 0 gives 180..220, all inclusive.
        int range = percent(centre, pct);
        if (side > 0) return centre + random(range + 1);
        if (side < 0) return centre - random(range + 1);
        return centre - range + random(2 * range + 1);
    }

    /** The sine of degrees, times 1000. */
    public static int sin(int degrees) {
        // Adding 0.5 before floor rounds to the nearest unit: sin(90) is 1000, sin(30) is 500 and
        // sin(270) is -1000.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1000 + 0.5);
    }

    /** The integer square root. */
    public static int sqrt(int n) {
        if (n <= 0) return 0;
        // The loops correct any floating error of Math.sqrt, so the result is the largest r with r
        // * r ≤ n: sqrt(24) is 4 and sqrt(25) is 5.
        int r = (int) Math.sqrt(n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }

    public static boolean intersects(Frame a, Frame b) {
        // Edges are exclusive: rectangles that only touch, one ending at x 10 and one starting
        // there, do not intersect.
        return a.x < b.x + b.width && b.x < a.x + a.width
                && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * Moves from from to to over duration ms, in steps of step ms; lands on to once elapsed
     * reaches duration.
     */
    public static int moveTowards(int from, int to, long duration, long elapsed, long step) {
        if (elapsed >= duration) return to;
        if (elapsed <= 0) return from;
        // Elapsed is rounded down to whole steps, so the value moves in jumps; step must be
        // positive. Example from 0 to 100 over 1000 ms, elapsed 275, step 100: elapsed becomes
        // 200, giving 20.
        elapsed -= elapsed % step;
        return (int) (from + (to - from) * elapsed / duration);
    }
}
