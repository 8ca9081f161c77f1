/*
 * Base activity that lays a tutorial fragment, supplied by the subclass, over the whole content
 * area under a fixed tag. The tutorial closes from its close button, from the help-section link or
 * with the back key. showTutorial checks the tag and skips adding a fragment when one is already
 * attached. The activity can also open the subclass's video link in an external viewer.
 */
package de.veldalin.bosch.baudoku.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

public abstract class TutorialSherlockFragmentActivity extends DefaultSherlockFragmentActivity {
	private static final String TUTORIAL_FRAGMENT_TAG = "tFragment";

	protected void showTutorial() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (getSupportFragmentManager().findFragmentByTag(TUTORIAL_FRAGMENT_TAG) == null) {
			Fragment tFragment = getTutorialFragment();
			ft.add(android.R.id.content, tFragment, TUTORIAL_FRAGMENT_TAG);
			ft.commit();
		}
	}
	
	protected void closeTutorial() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		try {
			// Any exception thrown while removing is swallowed, so the transaction is still
			// committed.
			ft.remove(getSupportFragmentManager().findFragmentByTag(TUTORIAL_FRAGMENT_TAG));
		} catch (Exception e) { }		
		ft.commit();
	}
	
	protected void watchTutorialVideo() {
		String urlVideo = getTutorialVideoLink();
		if (urlVideo != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideo)));
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back closes an open tutorial and consumes the key; otherwise the normal back handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && getSupportFragmentManager().findFragmentByTag(TUTORIAL_FRAGMENT_TAG) != null) {
        	closeTutorial();
        	ret = true;
        } else {
        	
        	ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
	
	public void onTutorialCloseClicked(View view) {
		closeTutorial();
	}
	
	public void onPlayVideoClicked(View view) {
		watchTutorialVideo();
	}
	
	public void onHelpSectionClicked(View view) {
		startActivity(new Intent(this, getFaqMenuClass()));
		closeTutorial();
	}	
	
	protected abstract Class<?> getFaqMenuClass();
	protected abstract Fragment getTutorialFragment();
	public abstract String getTutorialVideoLink();
}
