/*
 * Builds an applet with one dynamic proxy serving as both its AppletStub and its AppletContext,
 * and gives tests reflective read and write access to private fields.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// Plays the host for the applets under test: the stub and context the browser plug-in would hand
// in. The context records the documents it is asked to show.
class AppletHost
{
    /**
     * URLs passed to showDocument, in call order; one list per AppletHost.
     */
    final List<URL> shown = new ArrayList<>();

    <T extends Applet> T load(Class<T> type, String documentBase, String codeBase) throws Exception
    {
        URL document = new URL(documentBase);
        URL code = new URL(codeBase);
        // getAppletContext returns the proxy itself, so context calls from the applet reach the
        // same handler; methods not listed return null.
        Object stub = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getDocumentBase": return document;
                case "getCodeBase": return code;
                case "getAppletContext": return proxy;
                case "isActive": return true;
                case "showDocument": shown.add((URL) args[0]); return null;
                default: return null;
            }
        });
        T applet = type.getDeclaredConstructor().newInstance();
        // The stub must be set before init so getDocumentBase and getCodeBase can answer.
        applet.setStub((AppletStub) stub);
        return applet;
    }

    static Object get(Object object, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
