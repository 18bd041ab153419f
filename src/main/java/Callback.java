/**
 * Declares the hooks an implementer receives for lifecycle changes, ticks, key presses and
 * releases, and painting through a SpriteRenderer.
 */
public interface Callback {
	public void onStart();
	public void onStop();
	public void onPause();
	public void onResume();
	public void onTick();
	public void onKeyReleased(int keyCode);
	public void onKeyPressed(int keyCode);
	public void onPaint(SpriteRenderer renderer);
}
