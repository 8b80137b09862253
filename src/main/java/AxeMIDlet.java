/*
 * Shows a GameCanvas and starts its thread when constructed, while pause and start do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 アプリケーションの本体となるMIDlet。
 ゲーム画面を表示し、終了時にその処理を停止する。
 */
public final class AxeMIDlet extends MIDlet {

	// ゲーム画面
	private GameCanvas screen = new GameCanvas(this);

	public AxeMIDlet() {
		// ゲーム画面を表示する
		Display.getDisplay(this).setCurrent(screen);

		// ゲーム画面の処理を開始する
		screen.startThread();
	}

	public void pauseApp() {
	}

	public void startApp() {
	}

	/**
	 * The unconditional flag is ignored, so the scene is always released before notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
		// ゲーム画面の処理を停止する
		screen.releaseScene();

		// アプリを終了させる
		this.notifyDestroyed();
	}
}
