/**
 * Implementing classes must define all eight methods; none has a default body.
 */
public interface Callback {
	public void onStart();
	public void onStop();
	public void onReset();
	public void onPause();
	public void onFinish();
	public void onProgress(int f);
	public void onSelect(int r);
	public void onEvent(SpriteRenderer r);
}
