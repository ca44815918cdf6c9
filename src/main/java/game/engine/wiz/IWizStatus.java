/*
 * Callbacks a wizard owner receives on cancel, on completion and on page changes.
 */
package game.engine.wiz;

public interface IWizStatus {
	public void onCanceled();
	public void onComplete();
	
	public void onPage(String Id);
}
