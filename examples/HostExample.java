/*
 * Runs one design through the host calls in order: open, mark modified, save under the design's
 * own path, close, then confirm the close.
 */
import java.io.File;

/**
 * Does a host program's part for DsdControl: opens a design by key and adaptor name, asks whether
 * it is modified, saves it with its own path (empty for a new design, so the editor asks where in
 * the repository) and closes it. With the refusing licence stand-in the open
 * is refused, and the example prints the refusal code openDesign returns (2 for a new design).
 *
 * Run (after mvn package or compile): see README.md.
 */
public class HostExample
{
    public static void main(String[] args)
    {
        String key = "design-1";
        String workspace = new File("install/workspace").getAbsolutePath();
        int code = DsdControl.openDesign(key, "", "EDI (X12)", workspace);
        System.out.println("openDesign returned " + code);
        // Only a return of 1 means the design is open. Any other code ends the run here with exit
        // status 0.
        if (code != 1)
        {
            System.out.println("The design was not opened (the licence check refused).");
            System.exit(0);
        }
        DsdControl.setModified(key, true);
        System.out.println("modified: " + DsdControl.getModified(key));
        String path = DsdControl.getPathname(key);
        System.out.println("saved: " + DsdControl.saveDesign(key, path) + " as " + DsdControl.getPathname(key));
        DsdControl.closeDesign(key);
        System.out.println("closed: " + DsdControl.isDesignClosed(key));
        // System.exit stops the JVM even if other threads are still running.
        System.exit(0);
    }
}
