/*
 * Contract between the wizard pages and the wizard that owns them: page lookup by string ID,
 * completion, cancellation, page notices and the target application.
 */
package game.engine.wiz;

public interface IWiz {
	public static enum eTargetApp { SNES, ARCADE, GENESIS, DOOM, DUKE3D, HEXEN, QUAKE, QUAKE2, D2X };
	public static final int IME_KBD=0;
	public static final int IME_ZEE=1;
	
	public IWizPage getPage(String Id);
	public void cancel();
	public void done();
	public void onPage(String Id);
	public boolean isActive();
	public eTargetApp getTargetApp();
	public void setTargetApp(eTargetApp target);
}
