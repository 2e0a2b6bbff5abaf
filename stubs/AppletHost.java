// AppletHost: a plain stand-in for a web browser's Java plug-in, which does not run here.
// It reads the first <applet> tag of a page, creates that applet from the class path, shows
// it in a Frame and plays the browser's part as its AppletStub and AppletContext. It opens no
// pages: status messages and documents to show are printed to standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext {

    Applet applet;
    URL page;
    Map<String, String> parameters = new HashMap<String, String>();

    // Start the applet of the page given as the only argument.
    public static void main(String[] args) throws Exception {
        new AppletHost(args[0]);
    }

    // Load the page, create its applet, call init(), show it and call start() as a browser does.
    public AppletHost(String pagePath) throws Exception {
        super(pagePath);
        File file = new File(pagePath);
        page = file.toURI().toURL();
        String html = new String(Files.readAllBytes(file.toPath()));
        Matcher tag = Pattern.compile("<applet([^>]*)>(.*?)</applet>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!tag.find())
            throw new IllegalArgumentException("No <applet> tag in " + pagePath);
        Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (param.find())
            parameters.put(attribute(param.group(1), "name").toLowerCase(), attribute(param.group(1), "value"));

        String code = attribute(tag.group(1), "code").replaceFirst("\\.class$", "");
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        add(applet);
        addNotify();
        appletResize(Integer.parseInt(attribute(tag.group(1), "width")),
                     Integer.parseInt(attribute(tag.group(1), "height")));

        // Leaving the page stops the applet, showing it again starts it, closing it ends it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
            public void windowIconified(WindowEvent e) {
                applet.stop();
            }
            public void windowDeiconified(WindowEvent e) {
                applet.start();
            }
        });

        // init() needs the displayable applet; shown only after it, the applet is not painted
        // before init() has set its size.
        applet.init();
        setVisible(true);
        applet.start();
    }

    // The value of a tag's attribute, quoted or not; "" when it is missing.
    static String attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]*))",
                Pattern.CASE_INSENSITIVE).matcher(attributes);
        if (!m.find())
            return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch (Exception e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    // Size the applet, and the window around it.
    public void appletResize(int width, int height) {
        applet.setSize(width, height);
        Insets insets = getInsets();
        setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        validate();
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
