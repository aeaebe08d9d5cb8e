/*
 * Stand-in for the browser's Java Plug-in (LiveConnect), which no browser ships any more; only the
 * members Event uses. The window stands for the camera's page: each call prints one line
 * "JavaScript: name(arg1, arg2)" to standard output and returns null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.StringJoiner;

public class JSObject {
	public static JSObject getWindow(Applet cApplet) throws JSException {
		return new JSObject();
	}

	public Object call(String sMethodName, Object[] aoArgs) throws JSException {
		StringJoiner	cCall	= new StringJoiner(", ", sMethodName + "(", ")");
		for(Object oArg : aoArgs)
			cCall.add(String.valueOf(oArg));
		System.out.println("JavaScript: " + cCall);
		return null;
	}
}
