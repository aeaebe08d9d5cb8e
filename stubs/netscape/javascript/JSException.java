/*
 * Stand-in for the browser's Java Plug-in (LiveConnect): the error a JavaScript call throws.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
}
