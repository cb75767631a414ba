/*
 * Asks the activity to run a JavaScript alert in the page, showing the text mp3.
 */
package app.books;

public class AudioErrorNotifier implements Runnable {
	public final BookController controller;

	public AudioErrorNotifier(BookController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.activity.runJavascript("javascript:alert('mp3')");
	}
}
