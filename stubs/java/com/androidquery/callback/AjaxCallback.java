package com.androidquery.callback;

/**
 * Stand-in for android-query's AjaxCallback, which in 0.25.9 (the version that Maven Central
 * serves) lacks redirect(boolean); this class takes the jar's place, over the jar's
 * AbstractAjaxCallback. 0.25.9's HTTP client follows redirects (of GET, and 303 after POST), which
 * is what redirect(true) asks for; it has no way to turn that off.
 */
public class AjaxCallback<T> extends AbstractAjaxCallback<T, AjaxCallback<T>> {

    public AjaxCallback<T> redirect(boolean redirect) {
        if (!redirect) {
            throw new UnsupportedOperationException("android-query 0.25.9 always follows redirects");
        }
        return this;
    }
}
