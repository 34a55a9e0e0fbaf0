/*
 * Declares a Callback interface with no methods and keeps one anonymous instance of it, alongside
 * a static dispatch that takes an issue id.
 */
package app.service;

public class CallbackHolder {

    public interface Callback {

    }

    private static Callback callback = new Callback() {
    };

    public static void dispatch(int issueId) {

    }
}
