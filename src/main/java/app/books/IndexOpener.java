/*
 * Runnable whose constructor takes a controller and whose run does nothing.
 */
package app.books;

public class IndexOpener implements Runnable {
    public IndexOpener(BookController controller){
    }

    @Override
    public void run() {
    }
}
