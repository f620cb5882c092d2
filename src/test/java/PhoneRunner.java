import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on MicroEmulator's headless phone: it starts the MIDlet named by the class's
 * MIDLET field (record stores in memory) and loads the test class through that MIDlet's class
 * loader, so the test sees the game's classes, resources and statics as the MIDlet does. The
 * build forks one JVM a test class, so each class has a phone of its own.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    public PhoneRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // Every test class needs a static MIDLET field; target/bucket.jad gives the MIDlet's
        // properties.
        Headless.main(new String[] {"--logCallLocation", "false", "--propertiesjad", "target/bucket.jad", (String) test.getField("MIDLET").get(null)});
        MIDlet midlet;
        // Headless starts the MIDlet on its own; poll until it is current.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
            Thread.sleep(20);
        }
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        loader.addClassURL("Main");
        // The MIDlet's loader must also find the test class and Phone, at the test classes'
        // location.
        loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
        // JUnit's annotations must be the runner's own classes, or the test methods are not seen.
        String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith"};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        // Loaded this way, the test shares the game's statics with the running MIDlet.
        return loader.loadClass(test.getName());
    }
}
