/*
 * A single wizard screen that can take a title and display itself.
 */
package game.engine.wiz;

public interface IWizPage {
	public void setTitle(String title);
	public void show();
}
