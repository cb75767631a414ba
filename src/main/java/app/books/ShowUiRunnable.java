package app.books;

public class ShowUiRunnable implements Runnable {
    public final BookController controller;

    public ShowUiRunnable(BookController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.setLoaderVisible(true);
    }
}
