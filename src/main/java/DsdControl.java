/*
 * Keeps a static registry from caller keys to design objects opened through DsdLauncher, and
 * forwards save, modified and path requests for a key to DsdLauncher with its object. designSaved
 * and designClosed receive the object itself and find its key by identity, either recording a
 * pending save notice or dropping the entry. isDesignSaved and isDesignClosed let the caller poll
 * for these. All state lives in two shared static tables.
 */
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Hashtable;

public class DsdControl {
    //Use DsdLauncher to open or close design.
    public static int openDesign(String key, String pathname, String adaptorname, String workspace) {
        // Returns 1 and stores the object under key when DsdLauncher returns one; with no object,
        // 2 means the pathname was empty and 0 that none came back for a non-empty pathname.
        Object obj = DsdLauncher.openDesign(pathname, adaptorname, workspace);
        if (obj != null) {
            designs.put(key, obj);
            return 1;
        } else if (pathname.length() == 0)
            return 2;
        else
            return 0;
    }

    public static void closeDesign(String key) {
        // A key with no entry is ignored; the entry itself is dropped only when designClosed later
        // receives the object.
        Object obj = designs.get(key);
        if (obj != null)
            DsdLauncher.closeDesign(obj);
    }

    public static boolean saveDesign(String key, String into_file) {
        Object obj = designs.get(key);
        if (obj != null)
            return DsdLauncher.saveDesign(obj, into_file);
        return false;
    }

    public static boolean getModified(String key) {
        Object obj = designs.get(key);
        if (obj != null)
            return DsdLauncher.getModified(obj);
        return false;
    }

    public static void setModified(String key, boolean new_val) {
        Object obj = designs.get(key);
        if (obj != null)
            DsdLauncher.setModified(obj, new_val);
    }

    public static String getPathname(String key) {
        Object obj = designs.get(key);
        if (obj != null)
            return DsdLauncher.getPathname(obj);
        return "";
    }

    //DsdControl may find when a design is closed or saved using the methods below.
    public static boolean isDesignSaved(String key) {
        // The notice is consumed: the first call after designSaved returns true and removes it,
        // and later calls return false until the next save.
        Object obj = last_saves.get(key);
        if (obj != null) {
            last_saves.remove(key);
            return true;
        }
        return false;
    }

    public static boolean isDesignClosed(String key) {
        // A key that was never opened also counts as closed.
        Object obj = designs.get(key);
        if (obj == null)
            return true;
        return false;
    }

    //Records that the given design was saved
    public static void designSaved(Object obj) {
        // The object is compared by identity, and only the first key found holding it gets a
        // notice.
        Enumeration keys = designs.keys();
        if (keys == null)
            return;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object val = designs.get(key);
            if (val == obj) {
                last_saves.put(key, obj);
                return;
            }
        }
    }

    //Forgets the given design once it is closed
    public static void designClosed(Object obj) {
        // Removing the matched key and returning at once keeps the enumeration from being used
        // after the table changes.
        Enumeration keys = designs.keys();
        if (keys == null)
            return;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object val = designs.get(key);
            if (val == obj) {
                designs.remove(key);
                return;
            }
        }
    }

    public static void toFront(String key) {
        // The stored design must be a Frame; it is set back to normal state, neither iconified nor
        // maximised, before being brought to the front.
        Frame win = (Frame) designs.get(key);
        if (win != null) {
            win.setExtendedState(Frame.NORMAL);
            win.toFront();
        }
    }

    // HashTable of all opened designs.
    private static Hashtable designs = new Hashtable();

    // HashTable of all saved designs which need have notify.
    private static Hashtable last_saves = new Hashtable();
}
