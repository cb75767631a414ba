/*
 * Takes the searchText parameter from a url, decodes it and calls findAllAsync on the given view,
 * so matches are found in the page.
 */
package app.books;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.net.URLDecoder;

public class SearchRunner implements Runnable {
    public final ViewGroup webView;
    public final String url;

    public SearchRunner(BookController controller, String url, ViewGroup webView) {
        this.url = url;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            int endIndex = url.indexOf("&", url.indexOf("searchText="));
            // no following parameter: the search text runs to the end of the url
            endIndex = endIndex < 0 ? url.length() : endIndex;
            // E.g. "...?searchText=a%20b&page=2" decodes to "a b".
            String searchText = URLDecoder.decode(
                    url.substring( url.indexOf("searchText=") + "searchText=".length(), endIndex), "UTF-8");
            // findAllAsync is found by name, so the ViewGroup must expose it; if it does not, the
            // exception is printed and nothing is searched.
            Method findAllAsync = webView.getClass().getMethod("findAllAsync", String.class);
            findAllAsync.invoke(webView, searchText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
